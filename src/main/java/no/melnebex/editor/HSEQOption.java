package no.melnebex.editor;

/**
 * The editor's HSEQOption under the name TimesheetUtils and TimesheetActivity use; one implementation
 * serves both.
 */
public class HSEQOption extends com.melnebex.hseq.editor.model.HSEQOption {
    private static final long serialVersionUID = 1L;
}
