/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag.
 */
package net.mivorio.dev260045.app515450;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
