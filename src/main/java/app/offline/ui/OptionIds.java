/*
 * Exposes a single shared holder of six option-label string resource ids through the interface
 * constant HOLDER.
 */
package app.offline.ui;

import com.ralronia.aegis.R;

public interface OptionIds {
    public static final OptionIdsHolder HOLDER = OptionIdsHolder.INSTANCE;

    final class OptionIdsHolder {
        static final OptionIdsHolder INSTANCE = new OptionIdsHolder();
        private static final Integer[] IDS = {
                R.string.firstOptionLabel,
                R.string.secondOptionLabel,
                R.string.thirdOptionLabel,
                R.string.fourthOptionLabel,
                R.string.fifthOptionLabel,
                R.string.sixthOptionLabel
        };

        private OptionIdsHolder() {
            super();
        }

        /**
         * Returns the internal array itself, so a write by any caller changes it for every user.
         */
        public final Integer[] getIds() {
            return IDS;
        }
    }
}
