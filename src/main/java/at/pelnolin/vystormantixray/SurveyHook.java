/*
 * Registers a listener with the core survey service that sends every chunk survey it is given to
 * one consumer, whether it comes from a chunk load, a fresh survey or a change. The caller keeps
 * the returned AutoCloseable handle from that registration.
 */
package at.pelnolin.vystormantixray;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.survey.ChunkSurvey;
import Vystorm.vystorm_core.survey.SurveyListener;

import java.util.UUID;

import org.bukkit.plugin.Plugin;

final class SurveyHook {
    private SurveyHook() {}

    static AutoCloseable listen(API core, Plugin plugin, java.util.function.Consumer<ChunkSurvey> record) {
        return core.survey().listen(plugin, new SurveyListener() {
            public void loaded(UUID w, int x, int z, ChunkSurvey s) {
                // A chunk can load without a survey, so null is filtered here.
                if (s != null) record.accept(s);
            }

            public void surveyed(ChunkSurvey s) {
                record.accept(s);
            }

            public void changed(ChunkSurvey before, ChunkSurvey after) {
                // Only the new state is recorded; the earlier survey is not passed on.
                record.accept(after);
            }
        }, true);
    }
}
