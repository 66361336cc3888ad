/*
 * Changes java.util.logging levels for a while and puts the earlier ones back: setLevel records
 * each logger's level the first time it is touched, and restoreLevels reapplies and forgets them,
 * so the two are used in pairs.
 */
package com.weldezo.is.util;

import com.weldezo.is.util.callbacks.Tuple2;
import com.weldezo.is.util.collections.CollectionUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogLevelManager {

    private final Map<String, Tuple2<Logger, Level>> savedLevels = CollectionUtil.map();

    public void setLevel(final Level level, final String... loggerNames) {
        for (String name : loggerNames) {
            final Logger logger = Logger.getLogger(name);
            // Only the first level is saved, so repeated setLevel calls still restore the
            // original; a null level means inherited and is restored as such.
            if (!savedLevels.containsKey(name)) {
                savedLevels.put(name, Tuple2.tuple2(logger, logger.getLevel()));
            }
            logger.setLevel(level);
        }
    }

    public void restoreLevels() {
        for (final Tuple2<Logger, Level> value: savedLevels.values()) {
            value.v1.setLevel(value.v2);
        }
        savedLevels.clear();
    }
}
