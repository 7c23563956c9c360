package app.offline.ui;

import resources.Strings;

/**
 * Exposes a fixed list of six string resource ids through one shared holder instance.
 */
public interface OptionIds {
    public static final OptionIdsHolder HOLDER = OptionIdsHolder.INSTANCE;

    final class OptionIdsHolder {
        static final OptionIdsHolder INSTANCE = new OptionIdsHolder();
        private static final Integer[] IDS = {
                Strings.firstOptionLabel,
                Strings.secondOptionLabel,
                Strings.thirdOptionLabel,
                Strings.fourthOptionLabel,
                Strings.fifthOptionLabel,
                Strings.sixthOptionLabel
        };

        private OptionIdsHolder() {
            super();
        }

        /**
         * Returns the shared array itself, so writes to it are seen by every caller.
         */
        public final Integer[] getIds() {
            return IDS;
        }
    }
}
