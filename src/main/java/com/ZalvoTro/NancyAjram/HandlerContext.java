package com.ZalvoTro.NancyAjram;

/**
 * What a screen hands to its ActionHandlers; they read nothing from it yet.
 */
public class HandlerContext {
}
