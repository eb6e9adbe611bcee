/*
 * Shows content items in a two-column staggered grid and lets the user post, open and delete them.
 * Items come from the network client in pages of 50, filtered by the category held in
 * selectedCategory. Swipe-to-refresh, a category switch, a successful create or delete and some
 * activity results all reload from offset 0, which replaces the list. Scrolling down to the end
 * appends the next page at an offset equal to the current item count. Posting runs from the create
 * dialog's onSubmit through a chain of one-at-a-time file uploads into createPhotoContent. The
 * loading flag and the contentRequests counter keep these loads from overlapping or mixing.
 */
package com.galvevel.strangemoment.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvevel.strangemoment.MateApplication;
import com.galvevel.strangemoment.R;
import com.galvevel.strangemoment.model.ContentItem;
import com.galvevel.strangemoment.d.ApiClient;
import com.galvevel.strangemoment.ui.ContentDetailActivity;
import com.galvevel.strangemoment.ui.adapter.ContentAdapter;
import com.galvevel.strangemoment.ui.fragments.dialog.AlertDialogFragment2;
import com.galvevel.strangemoment.ui.fragments.dialog.ContentCreateDialogFragment;
import com.galvevel.strangemoment.ui.views.WrapContentStaggeredGridLayoutManager;
import com.galvevel.strangemoment.util.AppUtils;

import java.util.ArrayList;

/**
 * The adapter reports taps and delete requests through onItemClick and onDeleteClick, and the
 * create dialog hands back its text and picked file paths through onSubmit.
 */
public class ContentStaggeredFragment extends android.support.v4.app.Fragment implements ContentAdapter.OnItemActionListener, ContentCreateDialogFragment.ContentSubmitListener {
    private MateApplication app;
    private RecyclerView recyclerView;
    StaggeredGridLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private ContentAdapter adapter;
    private LinearLayout writeLayout;
    /**
     * Sent as the category of every page request. selectAll through selectMy set it to -1, -2, -3,
     * -4, -5 and -6, and a refresh or reload reuses whatever value it holds.
     */
    private int selectedCategory = -1;

    private Button allButton;
    private Button photoButton;
    private Button umzzalButton;
    private Button maleButton;
    private Button femaleButton;
    private Button myButton;

    /**
     * Guards the scroll listener so only one next-page request runs at a time. Both callbacks
     * clear it (a dropped earlier reply leaves that to the later one), and so does the
     * invalid-settings early return.
     */
    private boolean loading = false;
    /** Counts content requests, so the reply to an earlier one is dropped once a later one is sent. */
    private int contentRequests = 0;
    /**
     * Scratch values for the scroll listener. lastVisiblePosition keeps its value between scroll
     * events.
     */
    int visibleItemCount;
    int lastVisiblePosition;
    int itemCount;

    /**
     * An offset of 0 replaces the whole list; any other offset appends to it. The page size is
     * fixed at 50, and the user id and coordinates come from the app settings at call time.
     */
    private void loadContent(int category, final int offset) {
        if (!app.getSettings().isValid()) {
            loading = false;
            return;
        }
        // The counter is raised before the request is sent, and the callback captures the value,
        // so only the newest request's reply is ever applied.
        final int request = ++contentRequests;
        app.getNet().getContents(getActivity(), category, app.getSettings().userId, app.getSettings().latitude, app.getSettings().longitude, offset, 50, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                // A page asked for before a category switch or refresh would mix into the new list.
                if (request != contentRequests) return;
                ApiClient.ContentsResult contentsResult = (ApiClient.ContentsResult) result;
                // Offset 0 is used by the first load, refreshes, category switches and reloads
                // after changes, and it always rebuilds the list from this reply alone.
                if (offset == 0) {
                    if (adapter == null) {
                        // The first offset-0 reply after bindViews builds the adapter around the
                        // returned list and attaches it, because bindViews resets adapter to null.
                        adapter = new ContentAdapter(getContext(), recyclerView, contentsResult.contents, ContentStaggeredFragment.this);
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.clearItems();
                        adapter.addItems(contentsResult.contents);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A next page adds its items behind the ones already shown. That keeps
                    // itemCount equal to the next offset the scroll listener asks for.
                    adapter.addItems(contentsResult.contents);
                    adapter.notifyDataSetChanged();
                }
                loading = false;
                // Stops the swipe spinner whether the load came from a refresh or from somewhere
                // else.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(String message) {
                // On failure the current items stay as they are. The toast uses the application
                // context, so it does not depend on the fragment being attached.
                Toast.makeText(app, message, Toast.LENGTH_LONG).show();
                loading = false;
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_content_staggered, container, false);
        initApp();
        bindViews(root);
        return root;
    }

    private void initApp() {
        // The application object supplies the network client, the settings and, elsewhere in this
        // class, the toast context.
        app = (MateApplication) getActivity().getApplicationContext();
        selectedCategory = -1;
        // Starts the first "all" load before bindViews runs. Its reply uses recyclerView and
        // refreshLayout, which bindViews sets.
        loadContent(selectedCategory, 0);
    }

    private void bindViews(View root) {
        allButton = (Button) root.findViewById(R.id.category_all);
        photoButton = (Button) root.findViewById(R.id.category_photo);
        umzzalButton = (Button) root.findViewById(R.id.category_umzzal);
        maleButton = (Button) root.findViewById(R.id.category_male);
        femaleButton = (Button) root.findViewById(R.id.category_female);
        myButton = (Button) root.findViewById(R.id.category_my);
        // Marks the "all" button as selected to match the initial category of -1.
        allButton.setSelected(true);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll();
            }
        });
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPhoto();
            }
        });
        umzzalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectUmzzal();
            }
        });
        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMale();
            }
        });
        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFemale();
            }
        });
        myButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMy();
            }
        });
        writeLayout = (LinearLayout) root.findViewById(R.id.content_write);

        writeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateDialog();
            }
        });

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh keeps the current category and reloads it from the start.
                loadContent(selectedCategory, 0);
            }
        });

        // Forces the next offset-0 reply to create a fresh adapter for this view's RecyclerView,
        // instead of reusing one bound to an earlier view.
        adapter = null;

        recyclerView = (RecyclerView) root.findViewById(R.id.list);

        // Two vertical columns. Items fall into whichever column is shorter, which gives the
        // staggered look.
        layoutManager = new WrapContentStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // With GAP_HANDLING_NONE, the layout manager does not move items between columns to close
        // gaps after scrolling.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);

        // Loads the next page once scrolling down reaches the end of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a next-page load.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    itemCount = layoutManager.getItemCount();
                    // lastVisiblePosition holds column 0's last visible position and keeps its old
                    // value if the array is empty. Example: 12 visible + last 40 = 52 >= 50 items,
                    // so a load at offset 50 starts.
                    int[] lastVisiblePositions = layoutManager.findLastVisibleItemPositions(null);
                    if (lastVisiblePositions != null && lastVisiblePositions.length > 0)
                        lastVisiblePosition = lastVisiblePositions[0];
                    // The loading flag stops repeated scroll events from starting a second page
                    // while one is still outstanding.
                    if (!loading && visibleItemCount + lastVisiblePosition >= itemCount) {
                        loading = true;
                        // The offset is the number of items already loaded. For example, after one
                        // full page itemCount is 50, so the next request starts at 50.
                        loadContent(selectedCategory, itemCount);
                    }
                }
            }
        });

    }

    /**
     * Each category selector follows the same steps. It sets the category value, marks only its
     * own button as selected, empties the visible list and loads the first page of the new
     * category.
     */
    private void selectAll() {
        selectedCategory = -1;
        allButton.setSelected(true);
        photoButton.setSelected(false);
        umzzalButton.setSelected(false);
        femaleButton.setSelected(false);
        maleButton.setSelected(false);
        myButton.setSelected(false);
        // Clearing right away keeps the old category's items off screen until the new reply
        // arrives. The adapter is null only until the first offset-0 reply after bindViews.
        if (adapter != null) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
        loadContent(selectedCategory, 0);
    }

    private void selectPhoto() {
        selectedCategory = -2;
        allButton.setSelected(false);
        photoButton.setSelected(true);
        umzzalButton.setSelected(false);
        femaleButton.setSelected(false);
        maleButton.setSelected(false);
        myButton.setSelected(false);
        if (adapter != null) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
        loadContent(selectedCategory, 0);
    }

    private void selectUmzzal() {
        selectedCategory = -3;
        allButton.setSelected(false);
        photoButton.setSelected(false);
        umzzalButton.setSelected(true);
        femaleButton.setSelected(false);
        maleButton.setSelected(false);
        myButton.setSelected(false);
        if (adapter != null) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
        loadContent(selectedCategory, 0);
    }

    private void selectMale() {
        selectedCategory = -4;
        allButton.setSelected(false);
        photoButton.setSelected(false);
        umzzalButton.setSelected(false);
        femaleButton.setSelected(false);
        maleButton.setSelected(true);
        myButton.setSelected(false);
        if (adapter != null) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
        loadContent(selectedCategory, 0);
    }

    private void selectFemale() {
        selectedCategory = -5;
        allButton.setSelected(false);
        photoButton.setSelected(false);
        umzzalButton.setSelected(false);
        femaleButton.setSelected(true);
        maleButton.setSelected(false);
        myButton.setSelected(false);
        if (adapter != null) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
        loadContent(selectedCategory, 0);
    }

    private void selectMy() {
        selectedCategory = -6;
        allButton.setSelected(false);
        photoButton.setSelected(false);
        umzzalButton.setSelected(false);
        femaleButton.setSelected(false);
        maleButton.setSelected(false);
        myButton.setSelected(true);
        if (adapter != null) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
        loadContent(selectedCategory, 0);
    }

    private ContentCreateDialogFragment createDialog;

    private void showCreateDialog() {
        // Passing this fragment as the listener is how the dialog's submit reaches onSubmit. The
        // tag is an empty string.
        createDialog = ContentCreateDialogFragment.newInstance(this);
        createDialog.show(getFragmentManager(), "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean reload = false;
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getBooleanExtra("Deleted", false))
                reload = true;
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            reload = true;
        }
        if (reload) {
            loadContent(selectedCategory, 0);
        }
    }

    Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host activity as a context. No other method in this class reads it.
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(ContentItem item) {
        Intent intent = new Intent(getActivity(), ContentDetailActivity.class);
        intent.putExtra("ContentInfo", item);
        // Uses request code 1, so onActivityResult can check for the "Deleted" flag when the
        // detail screen closes.
        startActivityForResult(intent, 1);
    }

    /**
     * The gif flag is sent as 1 or 0. imageUrls is either "###"-joined upload URLs or a single
     * space when no files were picked. Success reloads from offset 0.
     */
    public void createPhotoContent(String content, String imageUrls, boolean containsGif) {
        // The server receives the gif flag as an int: 1 when containsGif is true and 0 otherwise.
        int gif = 0;
        if (containsGif)
            gif = 1;
        app.getNet().createContent(getContext(), app.getSettings().userId, content, imageUrls, gif, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                ApiClient.CreateContentResult contentResult = (ApiClient.CreateContentResult) result;
                Toast.makeText(app, R.string.msg_photo_create_success, Toast.LENGTH_LONG).show();
                // The success toast shows even if the fragment has lost its activity, but the
                // reload is skipped in that case.
                if (getActivity() == null) return;
                loadContent(selectedCategory, 0);
            }

            @Override
            public void onError(String message) {
                Toast.makeText(app, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onSubmit(String content, ArrayList<String> paths) {
        // With no files picked, the content is created directly with a single space as its URL
        // string, and nothing is uploaded.
        if (paths.size() == 0) {
            createPhotoContent(content, " ", false);
            return;
        }
        // These fields hold the state of the upload chain, because each upload callback starts the
        // next step and reads them.
        photoPaths = paths;
        joinedUrls = "";
        containsGif = false;
        pendingContent = content;
        uploadImages(0);
    }

    // Uploads the files one after another, then creates the content from the joined URLs
    private void uploadImages(final int index) {
        String path = photoPaths.get(index);
        // Takes the part after the last '/'. A path with no '/' gives lastIndexOf -1, so the whole
        // path is used as the name.
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        // One gif anywhere among the files is enough to send the whole content with its gif flag
        // set.
        if (AppUtils.isGifFile(fileName))
            containsGif = true;
        app.getNet().uploadFile(getActivity(), app.getSettings().userId, path, new ApiClient.ApiCallback() {
            @Override
            public void onResult(ApiClient.ApiResult result) {
                // The next upload or the content's own request needs the activity for its progress
                // dialog.
                if (getActivity() == null) return;
                ApiClient.UploadFileResult uploadFileResult = (ApiClient.UploadFileResult) result;
                // For uploads returning a, b and c, joinedUrls becomes "a", then "a###b", then
                // "a###b###c".
                if (joinedUrls.isEmpty()) {
                    joinedUrls = uploadFileResult.fileUrl;
                } else {
                    joinedUrls = joinedUrls + "###" + uploadFileResult.fileUrl;
                }
                // For three paths, indexes 0 and 1 start the next upload, and index 2 creates the
                // content.
                if (index < photoPaths.size() - 1) {
                    uploadImages(index + 1);
                } else {
                    createPhotoContent(pendingContent, joinedUrls, containsGif);
                }
            }

            @Override
            public void onError(String message) {
                // An upload error ends the chain, so no content is created from the files uploaded
                // before it.
                Toast.makeText(app, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String pendingContent;
    private ArrayList<String> photoPaths;
    private String joinedUrls;
    private boolean containsGif;

    @Override
    public void onDeleteClick(final ContentItem item) {
        AlertDialogFragment2 dialog = AlertDialogFragment2.newInstance(new AlertDialogFragment2.AlertButtonListener() {
            @Override
            public void onPositive(AlertDialogFragment2 dialog) {
                app.getNet().deleteContent(getContext(), app.getSettings().userId, item.contentId, new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(ApiClient.ApiResult result) {
                        Toast.makeText(app, R.string.msg_content_deleted, Toast.LENGTH_LONG).show();
                        // As with creation, the toast always shows, but the reload needs the
                        // fragment to still have its activity.
                        if (getActivity() == null) return;
                        loadContent(selectedCategory, 0);
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(app, message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onNegative(AlertDialogFragment2 dialog) {

            }
        });
        dialog.showAlertButtons(getString(R.string.msg_photo_delete_title), getString(R.string.msg_photo_delete_desc),
                getString(R.string.msg_btn_accept), getString(R.string.msg_btn_reject), getFragmentManager());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
