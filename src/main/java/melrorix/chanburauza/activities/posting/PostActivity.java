/*
 * Abstract base for the posting screen. It inflates the layout isNewThread selects, wires the form
 * fields, attachment list and toolbar, and leaves form collection, request building and reply
 * parsing to subclasses. Tapping post disables the menu button, runs buildPostRequest and passes
 * the result to submitPost, which sends it through the client from SharedStore. The callback shows
 * parseError's message or passes parsePostId's result to finishWithSuccess, which records the post
 * and closes the screen. Files picked under request code 3 join the AttachmentAdapter, which is
 * saved with the instance state. setPostButtonEnabled needs optionsMenu, set only in
 * onCreateOptionsMenu.
 */
package melrorix.chanburauza.activities.posting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ViewStubCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.ThemedActivity;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.Attachment;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.ui.thread.AttachmentAdapter;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.SharedStore;
import melrorix.chanburauza.utilities.views.PostCommentView;

public abstract class PostActivity extends ThemedActivity
{
    /**
     * These views are found in onCreate and read by the subclasses' collectFormData; they are null
     * until super.onCreate has run.
     */
    public EditText commentInput;
    public EditText nameInput;
    public EditText subjectInput;
    public TextInputLayout subjectLayout;
    /**
     * Created in onCreate with getMaxAttachments; the builders read its items and count.
     */
    public AttachmentAdapter attachments;
    /**
     * Created non-cancelable in onCreate, so it closes only where code dismisses it.
     */
    public ProgressDialog progressDialog;
    /**
     * Set in onCreateOptionsMenu; setPostButtonEnabled dereferences it.
     */
    private Menu optionsMenu;
    /**
     * Filled in onCreate from the default display.
     */
    private DisplayMetrics displayMetrics;

    public abstract int getNewThreadLayoutId();
    public abstract int getReplyLayoutId();
    public abstract void collectFormData();
    public abstract Request buildNewThreadRequest();
    public abstract Request buildReplyRequest();

    public abstract void onPostFailure(Call call, IOException e);
    public abstract void onPostMessage(String message);
    public abstract String parsePostId(String response);

    public abstract int getMaxAttachments();

    public abstract String parseError(String json);

    /**
     * Swiping a row left or right removes that attachment. The drag flags are 0 and onMove returns
     * false, so rows cannot be reordered.
     */
    private ItemTouchHelper createSwipeHelper(final AttachmentAdapter adapter)
    {
        return new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END)
        {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir)
            {
                int position = viewHolder.getAdapterPosition();
                adapter.removeAt(position);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
            {
                return false;
            }
        });
    }

    public MultipartBody.Builder createFormBuilder()
    {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // FORM makes the body multipart/form-data, which the subclass builders fill with
        // addFormDataPart.
        builder.setType(MultipartBody.FORM);

        return builder;
    }

    /**
     * Reads the whole content into memory as application/octet-stream, and closes the stream. If
     * opening or reading throws IOException, it is only logged and null is returned.
     */
    public RequestBody toRequestBody(Uri uri)
    {
        MediaType fileMediaType = MediaType.parse("application/octet-stream");
        RequestBody requestBody = null;

        try(InputStream inputStream = getContentResolver().openInputStream(uri))
        {
            // The entire file is held as one byte array, so each attachment costs its full size in
            // memory.
            byte[] rawFileData = GeneralUtils.readAllBytes(inputStream);
            requestBody = RequestBody.create(fileMediaType, rawFileData);
        }
        catch(IOException e)
        {
            melrorix.chanburauza.utilities.LogUtils.logInfo(e.toString());
        }

        return requestBody;
    }

    /**
     * Must run on the UI thread because collectFormData reads the EditText views; the builders
     * then rely on the values it stored.
     */
    public Request buildPostRequest()
    {
        collectFormData();

        if(isNewThread())
        {
            return buildNewThreadRequest();
        }
        else
        {
            return buildReplyRequest();
        }
    }

    public void submitPost(final Request request)
    {
        // Shown before enqueueing; each path through the callback below closes it again.
        progressDialog.setMessage("Posting...");
        progressDialog.show();

        SharedStore.getInstance().getStore().newCall(request).enqueue(new Callback()
        {
            @Override
            public void onResponse(Call call, final Response response) throws IOException
            {
                // The body is read once, on the callback thread, before any branching, because an
                // OkHttp body can be consumed only once. A read that fails, as when the connection
                // drops, takes the failure path.
                String reply;
                try
                {
                    reply = response.body().string();
                }
                catch(IOException e)
                {
                    onFailure(call, e);
                    return;
                }

                // Closing the dialog and re-enabling the button happen before the reply is judged,
                // so they also occur on success just before the screen finishes.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        dismissProgressDialog();
                        setPostButtonEnabled(true);
                    }
                });

                if(response.isSuccessful())
                {
                    // parseError and parsePostId run on the OkHttp callback thread, not the UI
                    // thread.
                    final String error = parseError(reply);

                    // A non-empty error keeps the screen open so the user can edit and resend.
                    if(MediaUtils.isNotEmpty(error))
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run() {
                                showError(error);
                                onPostMessage(error);
                            }
                        });
                    }
                    else
                    {
                        // finishWithSuccess moves its UI work to the UI thread itself, but the
                        // database insert it triggers runs here on the callback thread.
                        String postId = parsePostId(reply);
                        finishWithSuccess(postId);
                    }
                }
                else
                {
                    // A non-2xx status shows the HTTP reason phrase, for example "Internal Server
                    // Error" for 500, without reading the reply text.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            showError(response.message());
                            onPostMessage(response.message());
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, final IOException e)
            {
                // The subclass hook runs first, on the callback thread, before the UI is reset.
                onPostFailure(call, e);

                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        dismissProgressDialog();
                        setPostButtonEnabled(true);

                        showError(e.toString());
                    }
                });
            }
        });
    }

    public void addAttachment(Uri uri)
    {
        // The provider query supplies the display name and byte size; with a null cursor both the
        // name and the size text stay empty.
        Cursor returnCursor =
                getContentResolver().query(uri, null, null, null, null);
        int fileNameIndex, fileSizeIndex;
        String fileName = "";
        String fileSizeDisplay = "";

        if(returnCursor != null)
        {
            fileNameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            fileSizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            fileName = returnCursor.getString(fileNameIndex);
            // The size is stored as a human-readable string for display, not as a byte count.
            fileSizeDisplay = Formatter.formatShortFileSize(this, returnCursor.getLong(fileSizeIndex));
            returnCursor.close();
        }

        // Fall back to a generic name when there is no name or no extension
        if(!MediaUtils.isNotEmpty(fileName) || getFileExtension(fileName) == null)
        {
            fileName = "file";
        }

        Attachment attachment = new Attachment();
        attachment.setName(fileName);
        attachment.setSize(fileSizeDisplay);
        // Only the URI string is kept; toRequestBody reads the bytes later, when the request is
        // built.
        attachment.setUri(uri.toString());

        attachments.addItem(attachment);
    }

    public void setPostButtonEnabled(boolean enabled)
    {
        // Throws if called before onCreateOptionsMenu has stored optionsMenu.
        MenuItem item = optionsMenu.findItem(R.id.action_post);
        item.setEnabled(enabled);
    }

    public String getFileExtension(String fileName)
    {
        // The dot must be past position 0, so a name starting with a dot has no extension. The
        // result includes the dot, so "a.tar.gz" gives ".gz".
        if(fileName != null && fileName.lastIndexOf('.') > 0)
        {
            return fileName.substring(fileName.lastIndexOf("."));
        }

        return null;
    }

    public void showError(String error)
    {
        // Builds an AlertDialog, so callers must be on the UI thread; submitPost posts its calls
        // with runOnUiThread.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage(GeneralUtils.fromHtmlCompat(error));
        builder.setPositiveButton(getString(android.R.string.ok), null);
        builder.create().show();
    }

    public void savePostToDatabase(String nr)
    {
        ContentValues values = new ContentValues();

        Post parentPost = getParentPost();
        // A new thread uses its own number as the thread number. A reply uses
        // Post.threadNoOf(parent), so replying to post 105 in thread 100 stores thread 100.
        String threadNr = isNewThread() ? nr : Post.threadNoOf(parentPost);

        // The chan column takes the current ApiRegistry base URL, and the date column the current
        // time in milliseconds.
        values.put("chan", ApiRegistry.getInstance().getBaseUrl());
        values.put("board", getBoard());
        values.put("thread_number", threadNr);
        values.put("post_number", nr);
        values.put("date", System.currentTimeMillis());

        getContentResolver().insert(ChanBurauzaContentProvider.POSTS_URI, values);
    }

    /**
     * May be called from a background thread: the database write happens on the caller's thread,
     * and only the result, toast and finish are posted to the UI thread. A null id skips the
     * insert but still finishes with RESULT_OK.
     */
    public void finishWithSuccess(String id)
    {
        if(id != null)
        {
            savePostToDatabase(id);
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setResult(Activity.RESULT_OK);

                Toast.makeText(PostActivity.this, getString(R.string.postSuccess), Toast.LENGTH_SHORT).show();

                PostActivity.this.finish();
            }
        });
    }

    public void dismissProgressDialog()
    {
        // Guarded against a dialog that is null or already closed.
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    public String getQuoteText()
    {
        // Post number 12345 gives ">>12345".
        return ">>" + getParentPost().getPostNo();
    }

    public String getActionBarTitle()
    {
        // Board "g" gives "/g/ - New Thread" or "/g/ - Post Reply".
        return isNewThread() ? "/" + getBoard() + "/ - New Thread" : "/" + getBoard() + "/ - Post Reply";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode == Activity.RESULT_OK)
        {
            switch(requestCode)
            {
                // Code 3 is the one onOptionsItemSelected passes to startActivityForResult for the
                // file chooser.
                case 3:
                    addAttachment(data.getData());
                    break;
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout depends only on the intent, so it can be chosen before any view exists. The
        // subclasses' onCreate runs after this and uses the views found below.
        setContentView(getLayoutId());

        subjectInput = (EditText) findViewById(R.id.edit_text_subject);
        subjectLayout = (TextInputLayout) findViewById(R.id.text_input_layout_subject);
        commentInput = (EditText) findViewById(R.id.edit_text_comment);
        nameInput = (EditText) findViewById(R.id.edit_text_name);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        assert supportActionBar != null;
        supportActionBar.setTitle(getActionBarTitle());
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // When opened as a quote, the comment starts with the parent reference and a newline, such
        // as ">>12345" followed by a line break.
        if(getIntent().getBooleanExtra("chanburauza.intent.extra.QUOTE", false))
        {
            commentInput.setText(getQuoteText());
            commentInput.append("\n");
        }

        View replyContainer = findViewById(R.id.reply_to_post_container);

        // Reply forms preview the parent post: a thumbnail when its file is an image or video, its
        // comment inflated into the stub, and its subject when present.
        if(!isNewThread())
        {
            View replyToPost = findViewById(R.id.reply_to_post);
            SimpleDraweeView replyToPostThumb = (SimpleDraweeView) replyToPost.findViewById(R.id.reply_to_post_thumb);

            if(MediaUtils.isImageOrVideo(getParentPost().getFileExt()))
            {
                replyToPostThumb.setVisibility(View.VISIBLE);
                replyToPostThumb.setImageURI(ApiRegistry.getInstance().buildThumbnailUrl(getBoard(), getParentPost().getFileTime(), getParentPost().getFileExt()));
            }
            else
            {
                replyToPostThumb.setVisibility(View.GONE);
            }

            ViewStubCompat stub_pcv = (ViewStubCompat) replyToPost.findViewById(R.id.pcv_stub);
            // After inflation the stub leaves the view tree, so a later lookup returns null and
            // the comment view is not inflated twice.
            if(stub_pcv != null)
            {
                if(MediaUtils.isNotEmpty(getParentPost().getComment()))
                {
                    stub_pcv.setLayoutResource(ApiRegistry.getPostLayout(ApiRegistry.getInstance().getBaseUrl()));
                    PostCommentView pcv = (PostCommentView) stub_pcv.inflate();
                    pcv.setTextIsSelectable(true);
                    pcv.setPostText(getParentPost().getResto(), getParentPost().getComment());
                }
            }

            String subject = getParentPost().getSubject();
            TextView textViewSubject = (TextView) replyToPost.findViewById(R.id.text_view_subject);

            if(MediaUtils.isNotEmpty(subject))
            {
                textViewSubject.setText(GeneralUtils.fromHtmlCompat(subject));
                textViewSubject.setVisibility(View.VISIBLE);
            }
            else
            {
                textViewSubject.setVisibility(View.GONE);
            }
        }
        else
        {
            replyContainer.setVisibility(View.GONE);
        }

        // The subject field is shown only for new threads.
        if(isNewThread())
        {
            subjectLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            subjectLayout.setVisibility(View.GONE);
        }

        RecyclerView recyclerViewFiles = (RecyclerView) findViewById(R.id.recycler_view_files);
        recyclerViewFiles.setNestedScrollingEnabled(false);
        // The adapter is created with the subclass limit before saved items are restored into it.
        attachments = new AttachmentAdapter(getMaxAttachments());

        if(savedInstanceState != null)
        {
            // Reads the list saved under the same key in onSaveInstanceState.
            ArrayList<Attachment> list = savedInstanceState.getParcelableArrayList("chanburauza.key.KEY_PARCELABLE_LIST");
            attachments.setItems(list);
        }

        recyclerViewFiles.setAdapter(attachments);
        ItemTouchHelper swipeHelper = createSwipeHelper(attachments);
        swipeHelper.attachToRecyclerView(recyclerViewFiles);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_post, menu);

        optionsMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch(item.getItemId())
        {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.action_post:
                // The button is disabled before building and re-enabled by submitPost's callbacks
                // or a subclass override, so a second tap cannot send the post twice.
                setPostButtonEnabled(false);
                Request request = buildPostRequest();
                submitPost(request);
                break;
            case R.id.action_attach_file:
                // MediaUtils sets the picker's type, and request code 3 routes the result back to
                // onActivityResult.
                Intent intent = MediaUtils.setMediaPickerType(new Intent());
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, null), 3);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The items are copied into an ArrayList because putParcelableArrayList takes that type.
        bundle.putParcelableArrayList("chanburauza.key.KEY_PARCELABLE_LIST", new ArrayList(attachments.getItems()));
    }

    public int getLayoutId()
    {
        return isNewThread() ? getNewThreadLayoutId() : getReplyLayoutId();
    }

    public boolean isNewThread()
    {
        boolean result;

        // Request code 2 opens the form for a new thread
        switch(getIntent().getIntExtra("chanburauza.intent.extra.EXTRA_REQUEST_CODE", 0))
        {
            case 2:
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    public Post getParentPost()
    {
        // The parent post and the board come from intent extras and are read fresh on every call.
        return getIntent().getParcelableExtra("exampledev.chanburauza.extra.Parcelable.Post");
    }

    public String getBoard()
    {
        return getIntent().getStringExtra("exampledev.chanburauza.extra.Board.BOARD");
    }
}
