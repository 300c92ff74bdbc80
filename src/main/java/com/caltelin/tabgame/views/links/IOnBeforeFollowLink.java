package com.caltelin.tabgame.views.links;

/**
 * Runs before a link layout follows its link. If beforeFollowLink throws, onError gets the
 * exception and exitOnError decides whether the link is still followed.
 */
public interface IOnBeforeFollowLink {
    void beforeFollowLink() throws Exception;

    void onError(Exception e);

    boolean exitOnError();
}
