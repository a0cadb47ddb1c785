package com.melnebex.hseq.util;

/** The report server helper under the name the com.melnebex.hseq screens import. */
public class HttpsURLConnectionHelper extends no.melnebex.utils.HttpsURLConnectionHelper
{
}
