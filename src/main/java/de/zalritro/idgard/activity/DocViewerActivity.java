package de.zalritro.idgard.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.fragment.DocViewerFragment;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Activity to view a document page by page
 */
public class DocViewerActivity extends BaseActivity {

    private DocViewerFragment docViewer;
    private FileDTO file;
    private int totalPageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            file = (FileDTO) extras.getSerializable("extrafile");
            if (file != null) {
                setTitle(file.getName());
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        IdgardServices.getIdgardServices(this).getReadOnlyID(file.getBoxId(), file.getNodeId()).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response == null || response.body() == null) {
                        AppUtils.showSnack(DocViewerActivity.this, R.string.toast_operation_failed, true);
                        finish();
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    String id = jsonObject.getString("data");
                    if (id != null) {
                        file.setNodeId(id);
                        getTotalPageCount();
                        return;
                    }

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                AppUtils.showSnack(DocViewerActivity.this, R.string.toast_operation_failed, true);
                finish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                AppUtils.showSnack(DocViewerActivity.this, R.string.toast_operation_failed, true);
                finish();
            }
        });

        // Set the page count if coming from saved state
        if (savedInstanceState != null) {
            totalPageCount = savedInstanceState.getInt("count");
        }

        // Instantiate the doc viewer fragment if not already present
        docViewer = (DocViewerFragment) getSupportFragmentManager().findFragmentByTag("DOC_VIEW");
        if (docViewer == null) {
            docViewer = DocViewerFragment.newInstance(file, totalPageCount);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, docViewer, "DOC_VIEW").commit();
        }

    }

    /**
     * Method to make api call to fetch total page number
     * For example is total page number is 8, then api will return 8
     */
    private void getTotalPageCount() {
        // If total pages is not set, get total page count for this doc
        if (totalPageCount == 0) {

            Call<ResponseBody> call = IdgardServices.getIdgardServices(this).getDocPageCount(file.getBoxId(), file.getNodeId());
            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        totalPageCount = Integer.parseInt(response.body().string());

                        // If total page count is not at least 1, then return; display path does not support
                        if (totalPageCount <= 0) {
                            finish();
                            AppUtils.showSnack(DocViewerActivity.this, R.string.toast_operation_failed, true);
                            return;
                        }

                        // Update the view and load current page
                        docViewer.setTotalPages(totalPageCount);
                        loadPage(totalPageCount);

                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showSnack(DocViewerActivity.this, R.string.toast_operation_failed, true);
                        finish();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    AppUtils.showSnack(DocViewerActivity.this, R.string.toast_operation_failed, true);
                    finish();
                }
            });

        }
        // If total page is set for doc, set it and load given page
        else {
            docViewer.setTotalPages(totalPageCount);
            loadPage(totalPageCount);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_doc_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_next:
                //if next option is selected, load next page
                docViewer.loadNextPage();
                return true;
            case R.id.item_previous:
                //if previous option is selected, load previous page
                docViewer.loadPreviousPage();
                return true;
            case android.R.id.home:
                onBackPressed();
                docViewer.loadPreviousPage();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the total page count
        outState.putInt("count", totalPageCount);
        super.onSaveInstanceState(outState);
    }

    /**
     * Method to load the current page of the document
     *
     * @param totalPageCount total number of pages
     */
    private void loadPage(int totalPageCount) {
        docViewer.loadPage(docViewer.getCurrent());
    }

}
