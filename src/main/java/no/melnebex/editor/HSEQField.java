package no.melnebex.editor;

/**
 * The editor's HSEQField under the name TimesheetUtils and TimesheetActivity use; one implementation
 * serves both.
 */
public class HSEQField extends com.melnebex.hseq.editor.model.HSEQField {
    private static final long serialVersionUID = 1L;
}
