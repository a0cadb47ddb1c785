package com.melnebex.hseq.models.setting;

import java.io.Serializable;

/**
 * Settings reply handed to NetworkService.OnSettingListener; the callers read none of its fields.
 */
public class HRSetting implements Serializable {
    private static final long serialVersionUID = 1L;
}
