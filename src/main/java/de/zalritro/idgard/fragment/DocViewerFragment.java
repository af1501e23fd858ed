/*
 * Shows one document page at a time as a zoomable image, with swipe-driven paging. A page request
 * first reads that page's cached JSON on a worker thread, then posts the page number to the
 * handler, which either decodes the cached JSON or fetches the page from the server; when caching
 * is on, the following page is also prefetched and stored. Page JSON carries the image as Base64,
 * which is decoded, downsampled by size, re-encoded as PNG and handed to Glide. The isLoading
 * flag, set while a server fetch runs, blocks further paging and the fade-in that follows a slide.
 */
package de.zalritro.idgard.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.zalritro.idgard.R;
import de.zalritro.idgard.dto.DocDTO;
import de.zalritro.idgard.dto.FileDTO;
import de.zalritro.idgard.listeners.DocListener;
import de.zalritro.idgard.parsingutils.IDGGson;
import de.zalritro.idgard.transporter.IdgardServices;
import de.zalritro.idgard.utils.AppUtils;
import de.zalritro.idgard.utils.BoxDataManager;
import de.zalritro.idgard.view.TouchImageView;

import java.io.ByteArrayOutputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment For Showing Document Images In View Pager.
 */

public class DocViewerFragment extends Fragment implements DocListener, Animation.AnimationListener {

    /**
     * Carries the total page count, not a page number.
     */
    public static String EXTRA_TOTAL_PAGES = "EXTRA_PAGE_NUMBER";
    private TouchImageView ivDoc;
    private TextView tvPageNumber;
    private ProgressBar pb;
    /**
     * Last decoded page bitmap; recycled and cleared in onDestroyView.
     */
    private Bitmap bitmap;
    /**
     * currentPage is zero-based and changes only when a page is actually pushed; totalPages bounds
     * both paging directions and the prefetch.
     */
    private int currentPage, totalPages;
    private FileDTO file;
    private TranslateAnimation animLeft, animRight;
    private AlphaAnimation animAlpha;
    /**
     * True from the start of a server fetch until its response or failure is handled.
     */
    private boolean isLoading;
    private Activity activity;
    /**
     * Cached JSON for the requested page, written by the worker thread in loadPage; null or empty
     * means the page is not cached.
     */
    private String doc;

    /**
     * Handler To Show Selected Page From Offline Data If It Exists, Otherwise Load It From Server.
     */
    Handler handler = new Handler() {
        // The Handler binds to the looper of the thread that constructs the fragment, and msg.what
        // carries the page number posted by loadPage.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // No cached JSON, so the page is fetched from the server.
            if (TextUtils.isEmpty(doc)) {
                loadDoc(msg.what);
            } else {
                // The local DocDTO shadows the String field, so the field is reached through
                // DocViewerFragment.this.
                DocDTO doc = IDGGson.gson().fromJson(DocViewerFragment.this.doc, DocDTO.class);
                pushImage(msg.what, doc);
            }
            // The prefetch runs after both the cached and the server path.
            if (AppUtils.isCaching(activity))
                loadNextInBackground(msg.what);

        }

    };

    /**
     * File and page count go through the arguments bundle so the framework can restore them when
     * it recreates the fragment.
     */
    public static DocViewerFragment newInstance(FileDTO file, int totalPages) {
        DocViewerFragment docViewerFragment = new DocViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable("extrafile", file);
        args.putInt(EXTRA_TOTAL_PAGES, totalPages);
        docViewerFragment.setArguments(args);
        return docViewerFragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps currentPage, totalPages and the other fields across
        // configuration changes.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        activity = getActivity();
        if (bundle != null) {
            file = (FileDTO) bundle.getSerializable("extrafile");
            totalPages = bundle.getInt(EXTRA_TOTAL_PAGES);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance outlives the activity onCreate saw; the view's activity loads the pages.
        activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_doc_viewer, container, false);
        pb = view.findViewById(R.id.pb);
        ivDoc = view.findViewById(R.id.iv_doc);
        ivDoc.setDocListener(this);
        tvPageNumber = view.findViewById(R.id.tv_page_number);
        animLeft = (TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.anim_slide_out_left);
        animRight = (TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.anim_slide_out_right);
        animAlpha = (AlphaAnimation) AnimationUtils.loadAnimation(activity, R.anim.anim_alpha);
        animLeft.setAnimationListener(this);
        animRight.setAnimationListener(this);
        return view;
    }

    /**
     * To Update Total Pages Of Document
     */
    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    /**
     * Method To Load Next Page Of Document
     */
    @Override
    public void loadNextPage() {
        // For example, with totalPages 5 and currentPage 4, 5 < 5 fails and nothing happens.
        if (!isLoading && ((currentPage + 1) < totalPages)) {
            // When the slide ends, onAnimationEnd plays the fade-in unless a fetch is still
            // running.
            ivDoc.startAnimation(animLeft);
            loadPage(currentPage + 1);
        }
    }

    /**
     * Load Previous Page Of Document
     */
    @Override
    public void loadPreviousPage() {
        if (!isLoading && (currentPage != 0)) {
            ivDoc.startAnimation(animRight);
            loadPage(currentPage - 1);
        }
    }

    public int getCurrent() {
        return currentPage;
    }

    /**
     * Get Document Offline Json Data And Pass Message To @Handler For Loading The Page
     */
    public void loadPage(final int pageNumber) {
        // Cleared before the worker starts, so the handler never sees the previous page's JSON if
        // the lookup returns nothing.
        doc = null;
        pb.setVisibility(View.VISIBLE);
        ivDoc.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                doc = BoxDataManager.getInstance(activity).getDocumentJson(file.getNodeId(), "" + pageNumber);
                // The page number travels as the message's what value.
                handler.sendEmptyMessage(pageNumber);
            }
        }).start();
    }

    /**
     * Get Selected Page Image and Push Into ImageView
     */
    private synchronized void loadDoc(final int pageNumber) {
        // isLoading is reset in both onResponse and onFailure, or when the response body cannot be
        // read or parsed.
        isLoading = true;
        pb.setVisibility(View.VISIBLE);
        ivDoc.setVisibility(View.GONE);
        IdgardServices.getIdgardServices(activity).getDocPage(file.getBoxId(), file.getNodeId(), "" + pageNumber).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response != null && response.body() != null) {
                        // the body can only be read once
                        String json = response.body().string();
                        DocDTO doc = IDGGson.gson().fromJson(json, DocDTO.class);
                        // Only a response with status success is cached and shown; any other
                        // status leaves the earlier image, which is made visible again below.
                        if (doc != null && "success".equalsIgnoreCase(doc.getStatus())) {
                            if (AppUtils.isCaching(activity))
                                BoxDataManager.getInstance(activity).saveDocumentJson(file.getNodeId(), "" + pageNumber, json);
                            pushImage(pageNumber, doc);
                            // The fade-in plays here because onAnimationEnd skips it while
                            // isLoading is true.
                            ivDoc.startAnimation(animAlpha);
                        }
                    } else
                        AppUtils.showSnack(activity, R.string.toast_operation_failed, true);
                    pb.setVisibility(View.GONE);
                    ivDoc.setVisibility(View.VISIBLE);
                    isLoading = false;
                } catch (Exception e) {
                    // A body that cannot be read or parsed fails the load as a failed call does.
                    e.printStackTrace();
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                try {
                    pb.setVisibility(View.GONE);
                    ivDoc.setVisibility(View.VISIBLE);
                    AppUtils.showSnack(activity, R.string.toast_operation_failed, true);
                    isLoading = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Load Next Page In Background For Caching
     */
    private void loadNextInBackground(final int number) {
        // Only the next page is prefetched. For example, showing page index 2 of 5 fetches index
        // 3, while index 4 of 5 fetches nothing.
        if ((number + 1) < totalPages) {
            // A page already in the cache is not requested again.
            if (TextUtils.isEmpty(BoxDataManager.getInstance(activity).getDocumentJson(file.getNodeId(), "" + (number + 1)))) {
                IdgardServices.getIdgardServices(activity).getDocPage(file.getBoxId(), file.getNodeId(), "" + (number + 1)).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (response != null && response.body() != null) {
                                // the body can only be read once
                                String json = response.body().string();
                                if (!TextUtils.isEmpty(json)) {
                                    DocDTO doc = IDGGson.gson().fromJson(json, DocDTO.class);
                                    if (doc != null && "success".equalsIgnoreCase(doc.getStatus())) {
                                        // The JSON is stored only when it is non-empty and its
                                        // status is success.
                                        BoxDataManager.getInstance(activity).saveDocumentJson(file.getNodeId(), "" + (number + 1), json);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Prefetch failures are dropped without notice.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }
                });
            }
        }
    }

    /**
     * To push Image into ImageView
     */
    private void pushImage(int currentPage, DocDTO doc) {
        // currentPage follows the page actually shown, not the one requested, so a failed fetch
        // leaves the paging position unchanged.
        this.currentPage = currentPage;
        // The label is one-based: index 0 of 3 reads "1/3".
        tvPageNumber.setText((this.currentPage + 1) + "/" + totalPages);
        pb.setVisibility(View.GONE);
        try {
            ivDoc.setVisibility(View.VISIBLE);
            // A Base64 or decode error is only logged, and the view keeps its earlier image.
            setImageInViewPager(Base64.decode(doc.getBase64Data(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To Scale Down The Image By Its Size And Show It In The ImageView
     */
    public void setImageInViewPager(byte[] arr) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
            // allocated.
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeByteArray(arr, 0, arr.length, options);
            // Width and height are checked against each tier in turn. For example, 2500x1200 fails
            // the first tier but passes 2500 > 2000, giving a sample size of 3, while 900x800
            // keeps the default of 1.
            if (options.outWidth > 3000 || options.outHeight > 2000)
                options.inSampleSize = 4;
            else if (options.outWidth > 2000 || options.outHeight > 1500)
                options.inSampleSize = 3;
            else if (options.outWidth > 1000 || options.outHeight > 1000)
                options.inSampleSize = 2;

            options.inJustDecodeBounds = false;
            // This second pass builds the downsampled bitmap, or returns null if the bytes are not
            // an image.
            bitmap = BitmapFactory.decodeByteArray(arr, 0, arr.length, options);
            if (bitmap != null) {
                try {
                    if (ivDoc != null) {
                        ivDoc.clearZoom();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The bitmap is re-encoded as PNG bytes so Glide can load it from a byte
                        // array; PNG is lossless, so the quality argument has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        // Both listener methods return false, so Glide keeps its default handling
                        // and shows ic_no_documents if loading fails.
                        Glide.with(activity).load(stream.toByteArray()).listener(new RequestListener<byte[], GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, byte[] model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, byte[] model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                return false;
                            }
                        }).error(R.drawable.ic_no_documents).into(ivDoc);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On an out-of-memory error the page is left without a new image.
            System.gc();
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        try {
            // The field is nulled after recycling so a later call does not recycle the same bitmap
            // twice.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Start Alpha Animation After Left Or Right Animation
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // The alpha check keeps the fade-in from restarting itself if it ever reports its end
        // here, and the fade-in is skipped while a fetch runs because loadDoc plays it on success.
        if (!(animation instanceof AlphaAnimation)) {
            if (!isLoading)
                ivDoc.startAnimation(animAlpha);
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }


}
