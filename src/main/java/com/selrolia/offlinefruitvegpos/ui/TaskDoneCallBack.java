package com.selrolia.offlinefruitvegpos.ui;

/** Told when a background load (such as the first-run database restore) has finished. */
public interface TaskDoneCallBack {
    void itemLoadSuccess(Boolean flg);
}
