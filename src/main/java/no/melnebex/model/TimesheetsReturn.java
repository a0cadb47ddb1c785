package no.melnebex.model;

/**
 * Gson target of the timeSheetAdd reply.
 */
public class TimesheetsReturn {

    private int id;

    public int getId() {
        return id;
    }
}
