package no.melnebex.editor;

/**
 * The editor's HSEQLabel under the name TimesheetUtils and TimesheetActivity use; one implementation
 * serves both.
 */
public class HSEQLabel extends com.melnebex.hseq.editor.model.HSEQLabel {
    private static final long serialVersionUID = 1L;
}
