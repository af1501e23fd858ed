/*
 * Binds JournalDTO entries into rows of the layout given at construction. Each row shows an
 * operation glyph, the item name and an actor and date line. getView keeps a Holder in each
 * inflated row's tag so recycled rows skip the view lookups, and two helpers turn the operation
 * code and the actor and date into text.
 */
package de.zalritro.idgard.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.JournalDTO;
import de.zalritro.idgard.utils.AppUtils;

import java.util.List;

public class JournalAdapter extends ArrayAdapter<JournalDTO> {
    Context context;
    int resource;

    /**
     * The same list handed to ArrayAdapter; getView reads rows from it by position.
     */
    List<JournalDTO> journals;

    public JournalAdapter(Context context, int resource, List<JournalDTO> journals) {
        super(context, resource, journals);

        this.context = context;
        this.resource = resource;

        this.journals = journals;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;

        JournalDTO journal = journals.get(position);

        // Only a fresh row is inflated, has its views looked up and gets the action typeface; a
        // recycled row already carries its Holder in the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(resource, null, false);

            holder = new Holder();
            holder.tvAction = convertView.findViewById(R.id.tv_action);
            holder.tvName = convertView.findViewById(R.id.tv_file_name);
            holder.tvInfo = convertView.findViewById(R.id.tv_file_info);

            holder.tvAction.setTypeface(AppUtils.getTypeface(context));

            convertView.setTag(holder);
        }

        // Read back from the tag on both paths, so a fresh row and a recycled one are handled
        // alike.
        holder = (Holder) convertView.getTag();

        holder.tvAction.setText(getActionIcon(journal.getOp()));
        holder.tvName.setText(journal.getItemName());
        holder.tvInfo.setText(getInfo(journal));
        holder.tvName.setSelected(true);
        holder.tvName.requestFocus();

        return convertView;
    }

    /**
     * Matches the operation code case-insensitively; for example, "delete" gives fm_bin. Unknown
     * codes give an empty string, which also clears a recycled row's old glyph.
     */
    private String getActionIcon(String operation) {
        if (operation.equalsIgnoreCase("CREATE")) {
            return context.getString(R.string.fm_upload8);
        } else if (operation.equalsIgnoreCase("DELETE")) {
            return context.getString(R.string.fm_bin);
        } else if (operation.equalsIgnoreCase("OPEN")) {
            return context.getString(R.string.fm_download8);
        } else if (operation.equalsIgnoreCase("VIEW_ONLY")) {
            return context.getString(R.string.fm_eye);
        } else if (operation.equalsIgnoreCase("ALARM_ON_MANY_DL")) {
            return context.getString(R.string.fm_warning);
        } else {
            return "";
        }
    }

    /**
     * Joins the actor name and the journal date, formatted by AppUtils from millis, as "actor,
     * date".
     */
    private String getInfo(JournalDTO journal){
         return journal.getActorName()+", "+AppUtils.getFormattedDateFromMillis(context,journal.getDate());
    }

    class Holder {
        TextView tvAction, tvName, tvInfo;
    }
}
