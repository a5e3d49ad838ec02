package com.altevan.digital.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.altevan.DHApplication;
import com.altevan.digital.R;
import com.altevan.digital.service.BookDownloadService;
import com.altevan.digital.util.AnalyticsWrapper;
import com.altevan.digital.util.OptionsItemManager;
import com.altevan.digital.util.ReviewNag;

public class EndOfBookDialog {
  private AnalyticsWrapper mAnalyticsWrapper;
  private Context mContext;
  private String mCurrentBookTitle;

  AlertDialog.Builder mBuilder;
  boolean mIsNextBookOwned;
  boolean mIsNextBookDownloaded;
  private BaseEOBWorkflow mBase;

  /**
   * Show the end of book dialog. Button otions will vary based on whether or not the book has a
   * next option and whether or not user owns the next book.
   * 
   * @param currentBookTitle
   *          the title of this book
   * @param nextBookUuid
   *          the UUID of the next book in the series, or null if no next book exists
   * @param nextBook
   *          the title of the next book in the series, or null if no next book exists
   */
  public EndOfBookDialog(Activity context,
      String currentBookTitle, String nextBookUuid, String nextBook, boolean isNextBookOwned, boolean isNextBookDownloaded) {
    mContext = context;
    mAnalyticsWrapper = ((DHApplication) context.getApplication()).getAnalyticsWrapper();
    mCurrentBookTitle = currentBookTitle;
    mIsNextBookOwned = isNextBookOwned;
    mIsNextBookDownloaded = isNextBookDownloaded;

    // The builder must exist before the workflow is chosen below, because every workflow
    // constructor sets its buttons and message on it.
    mBuilder = new AlertDialog.Builder(context);
    // Cancelling sets no operation, so mOperation stays null as if no button had been clicked.
    mBuilder.setCancelable(true);
    mBuilder.setTitle(null);

    // A null UUID always gives the no-next workflow; the downloaded flag only matters when the
    // next book is owned.
    if (nextBookUuid == null)
      mBase = new NoNextEOBWorkFlow();
    else if (mIsNextBookOwned) {
      if (isNextBookDownloaded)
        mBase = new ReadNextEOBWorkflow(nextBookUuid, nextBook);
      else
        mBase = new DownloadNextEOBWorkflow(nextBookUuid, nextBook);
    } else
      mBase = new BuyNextEOBWorkflow(nextBookUuid, nextBook);
  }

  /**
   * Show the end of book dialog. Use this constructor for the last book in the series.
   * 
   * @param currentBookTitle
   *          the title of this book
   */
  public EndOfBookDialog(Activity context, String currentBookTitle) {
    // A null UUID selects the no-next workflow, so the owned and downloaded flags are ignored.
    this(context, currentBookTitle, null, null, false, false);
  }
  
  /**
   * Perform workfow based on button clicked.
   */
  public void execute() {
    mBase.execute();
  }


  public AlertDialog show() {
    return mBuilder.show();
  }

  /**
   * Each workflow acts on the enclosing dialog's builder, and a click only records its choice. The
   * matching action runs only when execute() is called.
   */
  class BaseEOBWorkflow {
    private OperationKind mOperation;

    BaseEOBWorkflow() {
      mBuilder.setNegativeButton(R.string.home_label, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The click passes this dialog to ReviewNag.check rather than acting on the choice
          // directly.
          mOperation = OperationKind.NEGATIVE;
          ReviewNag.check(mContext, EndOfBookDialog.this);
        }
      });
      mBuilder.setPositiveButton(R.string.dialog_positive_button_text, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          mOperation = OperationKind.POSITIVE;
          ReviewNag.check(mContext, EndOfBookDialog.this);
        }
      });
    }

    /**
     * Perform workfow based on button clicked.
     */
    void execute() {
      // mOperation is null until a button is clicked. Switching on a null enum throws
      // NullPointerException, so call this only after a click.
      switch (mOperation) {
        case NEGATIVE:
          negativeSelected();
          break;

        case POSITIVE:
          positiveSelected();
          break;
          
        case NEUTRAL:
          neutralSelected();
          break;

      }
    }
    
    /**
     * User wants to continue reading the book.
     */
    public void neutralSelected() {
      mAnalyticsWrapper.sendEvent("end_of_book", "keep reading", mCurrentBookTitle);
    }
    
    /**
     * User wants to move on to next book. Purchase, download, or read - depending on status of next book.
     */
    public void positiveSelected() {
      mAnalyticsWrapper.sendEvent("end_of_book", "buy, read, or download next", mCurrentBookTitle);
    }

    /**
     * User does not want to move on to next book at this time.
     */
    public void negativeSelected() {
      mAnalyticsWrapper.sendEvent("end_of_book", "go back", mCurrentBookTitle);
      OptionsItemManager.startBookshelfActivity(mContext);
    }
  }

  class NoNextEOBWorkFlow extends BaseEOBWorkflow {
    NoNextEOBWorkFlow() {
      super();
      mBuilder.setMessage(EndOfBookDialog.this.mContext.getString(R.string.end_dialog_message, mCurrentBookTitle) + mContext.getString(R.string.end_dialog_stay));
    }
  }

  abstract class HasNextEOBWorkflow extends BaseEOBWorkflow {
    String mNextBookUuid;
    String mNextBookTitle;

    HasNextEOBWorkflow(String nextBookUuid, String nextBookTitle, int resourceId) {
      super();
      mNextBookUuid = nextBookUuid;
      mNextBookTitle = nextBookTitle;
      // The message is the end text for this book followed by the resourceId text with the next
      // title filled in.
      mBuilder.setMessage(mContext.getString(R.string.end_dialog_message, mCurrentBookTitle) + String.format(mContext.getString(resourceId), mNextBookTitle));
    }

    /**
     * Re-declared abstract so every has-next workflow must supply its own positive action in place
     * of the base one that only logs.
     */
    @Override
    public abstract void positiveSelected();
  }

  class BuyNextEOBWorkflow extends HasNextEOBWorkflow {

    BuyNextEOBWorkflow(String nextBookUuid, String nextBookTitle) {
      super(nextBookUuid, nextBookTitle, R.string.end_dialog_buy);
    }

    @Override
    public void positiveSelected() {
      mAnalyticsWrapper.sendEvent("end_of_book", "BuyNextEOBWorkflow next", mCurrentBookTitle);
      OptionsItemManager.startBookDetailActivity(mContext, mNextBookUuid);
    }
  }

  class DownloadNextEOBWorkflow extends HasNextEOBWorkflow {

    DownloadNextEOBWorkflow(String nextBookUuid, String nextBookTitle) {
      super(nextBookUuid, nextBookTitle, R.string.end_dialog_download);
    }

    @Override
    public void positiveSelected() {
      mAnalyticsWrapper.sendEvent("end_of_book", "DownloadNextEOBWorkflow next", mCurrentBookTitle);
      // download the next book
      BookDownloadService.enqueueDownload(mContext, mNextBookUuid, mNextBookTitle);
      // The download is queued, not awaited, and the user goes straight to the bookshelf.
      OptionsItemManager.startBookshelfActivity(mContext);
    }
  }

  class ReadNextEOBWorkflow extends HasNextEOBWorkflow {

    ReadNextEOBWorkflow(String nextBookUuid, String nextBookTitle) {
      super(nextBookUuid, nextBookTitle, R.string.end_dialog_read);
    }

    @Override
    public void positiveSelected() {
      mAnalyticsWrapper.sendEvent("end_of_book", "read next", mCurrentBookTitle);
      Bundle bundle = new Bundle();
      // Both extras are set explicitly to 0, so the reader receives initial page 0 and viewport 0
      // for the next book.
      bundle.putInt("com.altevan.digital.EXTRA_INITIAL_PAGE", 0);
      bundle.putInt("com.altevan.digital.EXTRA_INITIAL_VIEWPORT", 0);
      OptionsItemManager.startReaderActivity(mContext, mNextBookUuid, bundle);
    }
  }

  private enum OperationKind {
    NEGATIVE, NEUTRAL, POSITIVE
  }
}
