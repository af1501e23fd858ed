/*
 * Shows the journal of one box as a paged list, and lets the user narrow it by date range or
 * export it as a CSV file. loadJournalData fetches pages of up to 20 entries and appends them to
 * the shared journals list. The scroll listener asks for the next page when scrolling stops at the
 * bottom, and the filter dialog empties the list and starts again at offset zero. Export is a
 * chain of exportAsCSV, downloadFile and saveFile, and each step reports its outcome to the
 * handler, which clears the exporting flag and shows a snackbar. On API levels 23 to 29 the export
 * first needs storage write permission.
 */
package de.zalritro.idgard.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zalritro.idgard.R;
import de.zalritro.idgard.adapter.JournalAdapter;
import de.zalritro.idgard.dto.BoxSummary;
import de.zalritro.idgard.dto.FilterDTO;
import de.zalritro.idgard.dto.JournalDTO;
import de.zalritro.idgard.dto.JournalEntriesDTO;
import de.zalritro.idgard.parsingutils.IDGGson;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.FileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JournalActivity extends BaseActivity {


    private ListView lvJournal;
    /**
     * Backing list of the adapter. Pages are appended here and it is cleared when a new date
     * filter is applied, so the adapter must be notified after each change.
     */
    private List<JournalDTO> journals = new ArrayList<>();
    private JournalAdapter adapter;
    /**
     * Most recent page reply. Its total count is compared with the number of loaded rows to decide
     * whether another page exists.
     */
    private JournalEntriesDTO journalEntries;
    private ListScrollListener scrollListener;
    /**
     * Date range sent with every page request, held as epoch milliseconds that are set from the
     * filter dialog.
     */
    private FilterDTO filter = new FilterDTO();
    /**
     * Paging position sent to the server: zero for the first page, then the entry id of the last
     * loaded entry.
     */
    private int offset;
    private ProgressBar pb;
    private ProgressBar pbEmpty;
    private TextView tvError;
    private BoxSummary box;
    /**
     * True from the start of an export until the handler receives its result; while it is set, the
     * export menu item does nothing.
     */
    private boolean exporting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The caller must pass the box as a serializable extra under "extrabox". Its id is used
        // for every request, and its name is used as the title and in the default file name.
        box = (BoxSummary) getIntent().getSerializableExtra("extrabox");
        setTitle(box.getName());
        lvJournal = findViewById(R.id.lv_journal);
        pb = findViewById(R.id.pb);
        pbEmpty = findViewById(R.id.pb_empty);
        tvError = findViewById(R.id.tvEmpty);
        // The list shows this layout instead of rows while the adapter is empty.
        lvJournal.setEmptyView(findViewById(R.id.llEmptyView));
        adapter = new JournalAdapter(this, R.layout.row_journal_item, journals);
        lvJournal.setAdapter(adapter);
        // Kept in a field because the request callbacks reset its isLoading flag.
        lvJournal.setOnScrollListener(scrollListener = new ListScrollListener());
        // First page: offset is still zero and the filter is a fresh FilterDTO.
        loadJournalData(offset, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_journal, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.item_filter:
                showTimeFilterDialog();
                return true;
            case R.id.item_export:
                // A second tap while an export is running is ignored.
                if (!exporting) {
                    // Runtime write permission is requested only on API 23 through 29. On any
                    // other level, or once the permission is granted, the export dialog opens
                    // directly.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                            && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        downloadCSVDialog();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Requests one page of at most 20 entries for the box at the given offset. It passes the
     * filter's end date before its start date as the first two query values, and appends the
     * returned entries to the list on success.
     */
    private void loadJournalData(final int offset, FilterDTO filterDTO) {
        pb.setVisibility(View.VISIBLE);
        pbEmpty.setVisibility(View.VISIBLE);
        IdgardServices.getIdgardServices(this).getJournalList(box.getId(), "" + filterDTO.getEndDate(),
                "" + filterDTO.getStartDate(), offset + "", "20").enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Cleared before parsing, so a later scroll can request the next page even when
                // this reply cannot be parsed.
                scrollListener.isLoading = false;
                pb.setVisibility(View.GONE);
                pbEmpty.setVisibility(View.GONE);
                if(response != null && response.body() != null){
                    try {
                        // The body is read as text and mapped onto JournalEntriesDTO; any parse
                        // error is caught below and leaves the list as it was.
                        journalEntries = IDGGson.gson().fromJson(response.body().string(), JournalEntriesDTO.class);
                        List<JournalDTO> nList = journalEntries.getEntries();
                        // An empty page adds nothing and leaves the adapter untouched.
                        if (nList.size() > 0) {
                            journals.addAll(nList);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pb.setVisibility(View.GONE);
                pbEmpty.setVisibility(View.GONE);
                scrollListener.isLoading = false;
                // Only the text is set; rows that are already loaded stay in the list.
                tvError.setText(R.string.toast_operation_failed);
            }
        });
    }

    /**
     * Builds the date range dialog. Both calendars start at the current time and are replaced by
     * the filter's dates when those are positive. The fields show the day as day.month.year with a
     * one-based month, so the ninth day of the third month reads 9.3.<year>.
     */
    private void showTimeFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(JournalActivity.this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.menu_filter));
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_time_filter, new LinearLayout(this),
                false);
        final EditText etFromDate = dialogView.findViewById(R.id.et_from_date);
        final EditText etToDate = dialogView.findViewById(R.id.et_to_date);
        final GregorianCalendar calfrom = new GregorianCalendar();
        final GregorianCalendar calto = new GregorianCalendar();
        if((filter != null) && (filter.getStartDate() > 0)) {
            calfrom.setTimeInMillis(filter.getStartDate());
            etFromDate.setText(calfrom.get(Calendar.DAY_OF_MONTH)
                    + "." + (calfrom.get(Calendar.MONTH) + 1) + "." + calfrom.get(Calendar.YEAR));
        }
        // The picker's initial date is captured here once, so reopening a picker in the same
        // dialog starts from this date, not from the last pick.
        final int fromYear = calfrom.get(Calendar.YEAR);
        final int fromMonth = calfrom.get(Calendar.MONTH);
        final int fromDay = calfrom.get(Calendar.DAY_OF_MONTH);
        if((filter != null) && (filter.getEndDate() > 0)) {
            calto.setTimeInMillis(filter.getEndDate());
            etToDate.setText(calto.get(Calendar.DAY_OF_MONTH)
                    + "." + (calto.get(Calendar.MONTH) + 1) + "." + calto.get(Calendar.YEAR));
        }
        final int toYear = calto.get(Calendar.YEAR);
        final int toMonth = calto.get(Calendar.MONTH);
        final int toDay = calto.get(Calendar.DAY_OF_MONTH);
        etFromDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog datePicker = new DatePickerDialog(JournalActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                calfrom.set(year, monthOfYear, dayOfMonth);
                                etFromDate.setText(dayOfMonth + "." + (monthOfYear + 1) + "." + year);
                                // Moves focus on to the end field once a start date is chosen.
                                etToDate.requestFocus();

                            }
                        }, fromYear, fromMonth, fromDay);
                // Dates after today cannot be picked.
                datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePicker.show();

            }
        });

        etToDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog datePicker = new DatePickerDialog(JournalActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                calto.set(year, monthOfYear, dayOfMonth);
                                etToDate.setText(dayOfMonth + "." + (monthOfYear + 1) + "." + year);

                            }
                        }, toYear, toMonth, toDay);
                datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePicker.show();

            }
        });
        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.commons_ok), new DialogInterface.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The deprecated java.sql.Date constructor takes years since 1900 and a zero-based
                // month and yields local midnight. The time of day held by the calendars is
                // therefore dropped, and the two bounds compare by day only.
                Date dfrom = new Date(calfrom.get(Calendar.YEAR) - 1900, calfrom.get(Calendar.MONTH),
                        calfrom.get(Calendar.DAY_OF_MONTH));
                Date dto = new Date(calto.get(Calendar.YEAR) - 1900, calto.get(Calendar.MONTH),
                        calto.get(Calendar.DAY_OF_MONTH));
                long fromMillis = dfrom.getTime();
                long toMillis = dto.getTime();
                // A start later than the end is silently ignored, and the dialog closes without
                // any change.
                if (fromMillis <= toMillis) {
                    if (filter == null) {
                        filter = new FilterDTO();
                    }
                    // Both fields must hold text; otherwise the filter keeps its old range even
                    // though the calendars changed.
                    if (!TextUtils.isEmpty(etFromDate.getText())
                            && !TextUtils.isEmpty(etToDate.getText())) {
                        filter.setStartDate(fromMillis);
                        filter.setEndDate(toMillis);
                        // A new range restarts paging: the list is emptied, the offset goes back
                        // to zero and the first page is fetched.
                        journals.clear();
                        offset = 0;
                        adapter.notifyDataSetChanged();
                        loadJournalData(offset, filter);
                    }

                }
            }
        });
        builder.setNegativeButton(getString(R.string.commons_cancel), null);
        builder.show();
    }

    /**
     * Asks for the next page when scrolling stops with the last row on screen. onScroll only
     * records the positions and the decision is made on the idle state, so one fling leads to at
     * most one page request.
     */
    class ListScrollListener implements AbsListView.OnScrollListener {
        public boolean isLoading;
        int firstVisibleItem, visibleItemCount, totalItemCount;


        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;
            this.totalItemCount = totalItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                loadData();
            }
        }

        private void loadData() {
            if ((firstVisibleItem + visibleItemCount == totalItemCount)
                    && totalItemCount != 0 && !isLoading && adapter.getCount() < journalEntries.getCount()) {
                // Set before the request so that repeated idle events do not send it again; the
                // callbacks of loadJournalData clear it.
                isLoading = true;
                try {
                    // the next page starts after the entry id of the last loaded entry
                    offset = Integer.parseInt((journals.get(journals.size() - 1)).getEntryId());
                    loadJournalData(offset, filter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Marks an export as running, tells the user, and asks the server to export the box's journal.
     * The reply text goes to downloadFile, while an unreadable or missing body or a failed call
     * reports failure through the handler.
     */
    private void exportAsCSV(final String fileName) {
        exporting = true;
        AppUtils.showSnack(JournalActivity.this, R.string.toast_exporting_journal, false);
        IdgardServices.getIdgardServices(JournalActivity.this).exportJournalAsCSV(box.getId())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response != null && response.body() != null) {
                            try {
                                downloadFile(response.body().string(),fileName);
                            } catch (IOException e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(0);
                            }
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        handler.sendEmptyMessage(0);
                    }
                });
    }
    /**
     * The export reply is a JSON object whose "message" string is used as the address for a second
     * download. The body of that download is written to disk on a new thread, so the writing does
     * not block the main thread. Any error in parsing or in the call reports failure.
     */
    private void downloadFile(String resp, final String fileName) {
        if (!TextUtils.isEmpty(resp)) {
            try {
                JSONObject responseJson = new JSONObject(resp);
                String message = responseJson.getString("message");
                IdgardServices.getIdgardServices(this).downloadFileFromURL(message)
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                                if (response != null && response.body() != null) {
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveFile(response.body().byteStream(),fileName);
                                        }
                                    });
                                    thread.start();
                                } else {
                                    handler.sendEmptyMessage(0);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                handler.sendEmptyMessage(0);
                            }
                        });
            } catch (Exception e) {
                handler.sendEmptyMessage(0);
                e.printStackTrace();
            }
        }
    }

    /**
     * Created as a field while the activity is constructed on the main thread, so this Handler
     * belongs to the main looper and messages sent from saveFile's worker thread are handled
     * there. A what of 1 means success and any other value means failure; either way the export
     * flag is cleared.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            exporting = false;
            if(msg.what == 1){
                AppUtils.showSnack(JournalActivity.this, R.string.toast_export_success, false);
            } else{
                AppUtils.showSnack(JournalActivity.this, R.string.toast_export_failed, true);
            }
        }
    };
    /**
     * Writes the stream under the given name in the download folder, 512 bytes at a time, until
     * read reports the end. It then closes both streams and posts success. An IOException posts
     * failure and returns null.
     */
    private File saveFile(InputStream a_InputStream, final String fileName) {
        File file = new File(FileHandler.getInstance().getDownloadFolder(0, this), fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            int read;
            byte[] buffer = new byte[512];
            while ((read = a_InputStream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            a_InputStream.close();
            handler.sendEmptyMessage(1);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(0);
            return null;
        }
    }
    /**
     * Asks for the export file name, proposing "journal(<box name>).csv" and showing the target
     * folder.
     */
    private void downloadCSVDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(JournalActivity.this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.menu_export));

        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_journal_export, new LinearLayout(this), false);
        final EditText etFileName = dialogView.findViewById(R.id.et_name);
        final String fileName = "journal(" + box.getName() + ").csv";
        etFileName.setHint("journal(" + box.getName() + ").csv");
        etFileName.setText(fileName);
        // Selects the name without its extension, so typing replaces only that part. For a box
        // named Team, the last dot of journal(Team).csv is at index 13, so characters 0 to 13 are
        // selected.
        etFileName.setSelection(0,fileName.lastIndexOf("."));
        TextView tvPath = dialogView.findViewById(R.id.tv_path);
        tvPath.setText(FileHandler.getInstance().getDownloadFolder(0, this).toString());
        builder.setView(dialogView);
        // The OK button gets no listener here; its click handler is attached after show().
        // AlertDialog dismisses itself on button clicks set through the builder, so attaching the
        // handler afterwards keeps the dialog open for an invalid name. getButton returns null
        // until the dialog is shown.
        builder.setPositiveButton(getString(R.string.commons_ok), null);
        builder.setNegativeButton(getString(R.string.commons_cancel), null);
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty field falls back to the proposed default name.
                        if(TextUtils.isEmpty(etFileName.getText().toString())){
                            exportAsCSV(fileName);
                            dialog.dismiss();
                        }else {
                            String validateFileName = etFileName.getText().toString().trim();
                            // Only the part before the last dot is checked by validateName, so
                            // report.csv is checked as report. A name whose only dot is at index
                            // 0, such as .csv, is checked whole. The export then uses the field's
                            // text untrimmed.
                            if (!TextUtils.isEmpty(validateFileName) && validateFileName.contains(".")) {
                                if(validateFileName.lastIndexOf('.') > 0) {
                                    validateFileName = validateFileName.substring(0,validateFileName.lastIndexOf('.'));
                                }else{
                                    validateFileName = validateFileName.trim();
                                }
                            }
                            if (AppUtils.validateName(validateFileName)) {
                                exportAsCSV(etFileName.getText().toString());
                                dialog.dismiss();
                            } else {
                                etFileName.requestFocus();
                                etFileName.setError(getString(R.string.err_invalid_journal_file_name));
                            }
                        }
                    }
                }
        );
    }

    /**
     * When the system says a rationale should be shown, an indefinite snackbar explains the need
     * for storage access and its OK action requests it. Otherwise a short notice is shown and the
     * request goes out at once. Request code 0 is matched in onRequestPermissionsResult.
     */
    private void checkPermission(Context context, final String permission) {
        if (shouldShowRequestPermissionRationale(permission)) {
            Snackbar.make(((AppCompatActivity) context).findViewById(R.id.snackbarPosition), getString(R.string.commons_apps_need_permission), Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.commons_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissions(new String[]{permission}, 0);
                        }
                    })
                    .show();
        } else {
            Snackbar.make(((AppCompatActivity) context).findViewById(R.id.snackbarPosition), getString(R.string.commons_permission_not_granted), Snackbar.LENGTH_SHORT).show();
            requestPermissions(new String[]{permission}, 0);
        }
    }

    /**
     * Opens the export dialog once write permission is granted under request code 0. A denial does
     * nothing, and other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    switch (permissions[i]) {
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            downloadCSVDialog();
                            break;
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
