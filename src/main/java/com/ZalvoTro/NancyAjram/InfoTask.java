/*
 * Lets a screen hold any of the lookup tasks under one type so it can cancel it.
 */
package com.ZalvoTro.NancyAjram;

/**
 * A running track-info lookup (HtmlFetchTask, MetadataLoadTask or RemoteInfoTask), kept so that
 * the screen can cancel it. AsyncTask.cancel implements it.
 */
interface InfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
