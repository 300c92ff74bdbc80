// Stand-in for the AR SDK's BookmarkManager (its closed native engine is not here): the bookmarked context ids, held for the process.
package com.ixtanix.android.vdarsdk.bookmark;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BookmarkManager {
    private static final Set<String> bookmarks = Collections.synchronizedSet(new HashSet<String>());

    public static boolean isBookmarked(String contextId) { return bookmarks.contains(contextId); }

    public static void addBookmark(String contextId) { bookmarks.add(contextId); }

    public static void removeBookmark(String contextId) { bookmarks.remove(contextId); }
}
