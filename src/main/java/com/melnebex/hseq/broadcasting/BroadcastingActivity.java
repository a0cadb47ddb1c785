package com.melnebex.hseq.broadcasting;

import no.melnebex.BaseHSEQActivity;

/**
 * Opened by a broadcasting push (extra "broadcastingId"). Its screen belongs to the broadcastings job.
 */
public class BroadcastingActivity extends BaseHSEQActivity {
}
