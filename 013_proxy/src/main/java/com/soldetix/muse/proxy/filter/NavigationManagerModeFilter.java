package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

/** The <code>NavigationManagerModeFilter</code> class reads the rewriting
 * patterns from the request, combines them with the rewriting pattern
 * previously stored in the navigation session and stores the result in the session.
 *
 */

public class NavigationManagerModeFilter implements RequestFilter  {

    Handler handler;
    Prefs prefs;
    NavigationManagerMode factory;

    private String navigationPatterns;

    /**
     * Class constructor.
     *
     * @param _factory An instance of the associated factory.
     */
    public NavigationManagerModeFilter(NavigationManagerMode _factory) {

        factory = _factory;
    }

    /**
     * Sets the <code>prefs</code>.
     *
     * @param prefs The preferences holder
     * @see com.soldetix.muse.proxy.core.Prefs
     */
    public void setPrefs(Prefs prefs) {

        this.prefs = prefs;
    }

    /**
     * Performs the enabled filter operation.
     *
     * @param request The request to filtered
     */
    public void filter( Request request)
                 throws FilterException  {

        final NavigationSession nSession = request.getNavigationSession();
        if (nSession != null) {

            this.navigationPatterns = (String) request.getAttribute( Constants.getProperty("NAVIGATION_MANAGER_MODE"));

            // A missing or empty pattern list leaves the session and the attribute unchanged.
            if ((navigationPatterns == null) || (navigationPatterns.length() == 0)) return;

            // The attribute is removed so it is not passed on with the request.
            request.removeAttribute( Constants.getProperty("NAVIGATION_MANAGER_MODE"));
            boolean rewritingPatternProcessed = false;
            String currentRewritingPattern = null;

            // Both properties are read under the session lock so they come from the same moment.
            synchronized (nSession) {

                Object rewritingPatternProcessedValue = nSession.getProperty( "REWRITING_PATTERN_PROCESSED", true);
                if (rewritingPatternProcessedValue != null) {

                    // A stored value that is not a Boolean makes this cast throw.
                    rewritingPatternProcessed = (Boolean) rewritingPatternProcessedValue;
                }
                currentRewritingPattern = (String) nSession.getProperty( "REWRITING_PATTERN", true);
            }

            // a rewriting pattern already stored in session and not yet processed
            // is kept in front of the new patterns, unless they already contain it
            if ((!rewritingPatternProcessed) && (currentRewritingPattern != null) && (currentRewritingPattern.length() > 0)) {

                // Example: stored "a" with new "b,c" gives "a,b,c". If the new list already
                // contains "a", it is kept as received.
                if (!MuseProxyServerUtils.rewritingPatternContains( navigationPatterns, currentRewritingPattern)) {

                    StringBuilder newPath = new StringBuilder();
                    newPath.append( currentRewritingPattern).append( ",").append( navigationPatterns);
                    navigationPatterns = newPath.toString();
                }
            }

            synchronized (nSession) {

                // Patterns are non-empty here because empty input returned earlier.
                if (navigationPatterns.length() > 0) {

                    nSession.setProperty( "REWRITING_PATTERN", navigationPatterns);
                    // Marking the pattern as processed means a later request's patterns replace it
                    // instead of being prefixed with it.
                    nSession.setProperty( "REWRITING_PATTERN_PROCESSED", Boolean.valueOf(true));
                }
            }
        }
    }

    /**
     * Set the associated Handler.
     *
     * @param handler the Handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
