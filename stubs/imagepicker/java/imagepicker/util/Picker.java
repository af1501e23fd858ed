// Stand-in for the image picker library: lets the user pick images of the device and hands their paths to a listener.
package imagepicker.util;

import android.content.Context;
import android.content.Intent;

public class Picker {
    /** The listener of the picking under way: an activity gets no object through its intent. */
    static PickListener listener;
    private final Builder builder;

    private Picker(Builder builder) {
        this.builder = builder;
    }

    /** Opens the list of the device's images. */
    public void startActivity() {
        listener = builder.listener;
        builder.context.startActivity(new Intent(builder.context, PickerActivity.class).putExtra(PickerActivity.EXTRA_LIMIT, builder.limit));
    }

    public interface PickListener {
        void onPickedSuccessfully(String[] paths);

        void onCancel();
    }

    public static class Builder {
        private final Context context;
        private final PickListener listener;
        private int limit = -1;

        public Builder(Context context, PickListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /** At most this many images; -1: any number. */
        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
