/*
 * Gives typed access to the views of the activity_main layout. Both inflate overloads build the
 * tree from the layout resource and hand its root to bind. bind looks up every required child by
 * id and passes the results to the private constructor, so a returned instance never holds a null
 * view. If the layout lacks any required id, bind throws instead of returning a partial binding.
 * The instance holds only these view references and keeps no other state.
 */
package com.obdero.subscriber.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdero.subscriber.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top of the bound tree, returned by getRoot. bind passes the same cast reference for both this
   * and the public root field, so the two always point at one object.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Every public field is final and assigned once in the constructor, so it stays bound to the
   * view that was found at bind time.
   */
  @NonNull
  public final TextView account;

  @NonNull
  public final EditText accountInput;

  @NonNull
  public final TextView company;

  @NonNull
  public final TextView greeting;

  @NonNull
  public final LinearLayout homePanel;

  @NonNull
  public final TextView inboxHeading;

  @NonNull
  public final TextView inboxNote;

  @NonNull
  public final LinearLayout inboxRows;

  @NonNull
  public final TextView internetStatus;

  @NonNull
  public final ImageView ispLogo;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final LinearLayout mainContainer;

  @NonNull
  public final TextView message;

  @NonNull
  public final Button notificationButton;

  @NonNull
  public final TextView notificationStatus;

  @NonNull
  public final Button portalButton;

  @NonNull
  public final TextView portalNote;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button refreshButton;

  /**
   * This field is not found by id lookup. bind casts the view it was given to fill it, which is
   * why it matches rootView.
   */
  @NonNull
  public final NestedScrollView root;

  @NonNull
  public final TextView statusDot;

  @NonNull
  public final EditText surnameInput;

  @NonNull
  public final TextView unlinkBeforeUninstallNote;

  @NonNull
  public final Button unlinkButton;

  @NonNull
  public final LinearLayout verificationPanel;

  @NonNull
  public final Button verifyButton;

  private ActivityMainBinding(@NonNull NestedScrollView rootView, @NonNull TextView account,
      @NonNull EditText accountInput, @NonNull TextView company, @NonNull TextView greeting,
      @NonNull LinearLayout homePanel, @NonNull TextView inboxHeading, @NonNull TextView inboxNote,
      @NonNull LinearLayout inboxRows, @NonNull TextView internetStatus,
      @NonNull ImageView ispLogo, @NonNull TextView loadingText, @NonNull LinearLayout mainContainer,
      @NonNull TextView message, @NonNull Button notificationButton,
      @NonNull TextView notificationStatus, @NonNull Button portalButton,
      @NonNull TextView portalNote, @NonNull ProgressBar progress, @NonNull Button refreshButton,
      @NonNull NestedScrollView root, @NonNull TextView statusDot, @NonNull EditText surnameInput,
      @NonNull TextView unlinkBeforeUninstallNote, @NonNull Button unlinkButton,
      @NonNull LinearLayout verificationPanel, @NonNull Button verifyButton) {
    this.rootView = rootView;
    this.account = account;
    this.accountInput = accountInput;
    this.company = company;
    this.greeting = greeting;
    this.homePanel = homePanel;
    this.inboxHeading = inboxHeading;
    this.inboxNote = inboxNote;
    this.inboxRows = inboxRows;
    this.internetStatus = internetStatus;
    this.ispLogo = ispLogo;
    this.loadingText = loadingText;
    this.mainContainer = mainContainer;
    this.message = message;
    this.notificationButton = notificationButton;
    this.notificationStatus = notificationStatus;
    this.portalButton = portalButton;
    this.portalNote = portalNote;
    this.progress = progress;
    this.refreshButton = refreshButton;
    this.root = root;
    this.statusDot = statusDot;
    this.surnameInput = surnameInput;
    this.unlinkBeforeUninstallNote = unlinkBeforeUninstallNote;
    this.unlinkButton = unlinkButton;
    this.verificationPanel = verificationPanel;
    this.verifyButton = verifyButton;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the stored root without another lookup, so repeated calls give the same
    // NestedScrollView.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, LayoutInflater has no parent against which to build layout params for
    // the root element, so the root's layout attributes are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false, even when the caller asked to attach. With attach true,
    // LayoutInflater returns the parent rather than the layout's root, and bind needs the layout's
    // own root so it can cast it to NestedScrollView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Precondition: parent must be non-null when attachToParent is true, otherwise this call
      // throws NullPointerException.
      parent.addView(root);
    }
    // Whichever overload is used, failures for missing views come from bind, after inflation has
    // already happened.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; its id is reported below.
    int id;
    // Each break jumps past the return to the throw below, with id still holding the lookup that
    // failed. The lookups run in alphabetical order of id. If both account and verifyButton are
    // missing, only account is reported, because its break fires first.
    missingId: {
      id = R.id.account;
      TextView account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      id = R.id.accountInput;
      EditText accountInput = ViewBindings.findChildViewById(rootView, id);
      if (accountInput == null) {
        break missingId;
      }

      id = R.id.company;
      TextView company = ViewBindings.findChildViewById(rootView, id);
      if (company == null) {
        break missingId;
      }

      id = R.id.greeting;
      TextView greeting = ViewBindings.findChildViewById(rootView, id);
      if (greeting == null) {
        break missingId;
      }

      id = R.id.homePanel;
      LinearLayout homePanel = ViewBindings.findChildViewById(rootView, id);
      if (homePanel == null) {
        break missingId;
      }

      id = R.id.inboxHeading;
      TextView inboxHeading = ViewBindings.findChildViewById(rootView, id);
      if (inboxHeading == null) {
        break missingId;
      }

      id = R.id.inboxNote;
      TextView inboxNote = ViewBindings.findChildViewById(rootView, id);
      if (inboxNote == null) {
        break missingId;
      }

      id = R.id.inboxRows;
      LinearLayout inboxRows = ViewBindings.findChildViewById(rootView, id);
      if (inboxRows == null) {
        break missingId;
      }

      id = R.id.internetStatus;
      TextView internetStatus = ViewBindings.findChildViewById(rootView, id);
      if (internetStatus == null) {
        break missingId;
      }

      id = R.id.ispLogo;
      ImageView ispLogo = ViewBindings.findChildViewById(rootView, id);
      if (ispLogo == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.mainContainer;
      LinearLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.notificationButton;
      Button notificationButton = ViewBindings.findChildViewById(rootView, id);
      if (notificationButton == null) {
        break missingId;
      }

      id = R.id.notificationStatus;
      TextView notificationStatus = ViewBindings.findChildViewById(rootView, id);
      if (notificationStatus == null) {
        break missingId;
      }

      id = R.id.portalButton;
      Button portalButton = ViewBindings.findChildViewById(rootView, id);
      if (portalButton == null) {
        break missingId;
      }

      id = R.id.portalNote;
      TextView portalNote = ViewBindings.findChildViewById(rootView, id);
      if (portalNote == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      Button refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      // The cast is unchecked. A root that is not a NestedScrollView throws ClassCastException
      // here rather than the missing-view exception, and only after the first nineteen lookups
      // have already succeeded.
      NestedScrollView root = (NestedScrollView) rootView;

      id = R.id.statusDot;
      TextView statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.surnameInput;
      EditText surnameInput = ViewBindings.findChildViewById(rootView, id);
      if (surnameInput == null) {
        break missingId;
      }

      id = R.id.unlinkBeforeUninstallNote;
      TextView unlinkBeforeUninstallNote = ViewBindings.findChildViewById(rootView, id);
      if (unlinkBeforeUninstallNote == null) {
        break missingId;
      }

      id = R.id.unlinkButton;
      Button unlinkButton = ViewBindings.findChildViewById(rootView, id);
      if (unlinkButton == null) {
        break missingId;
      }

      id = R.id.verificationPanel;
      LinearLayout verificationPanel = ViewBindings.findChildViewById(rootView, id);
      if (verificationPanel == null) {
        break missingId;
      }

      id = R.id.verifyButton;
      Button verifyButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyButton == null) {
        break missingId;
      }

      // The same cast rootView is passed twice, once for the private rootView field and once as
      // root.
      return new ActivityMainBinding((NestedScrollView) rootView, account, accountInput, company,
          greeting, homePanel, inboxHeading, inboxNote, inboxRows, internetStatus, ispLogo,
          loadingText, mainContainer, message, notificationButton, notificationStatus, portalButton,
          portalNote, progress, refreshButton, root, statusDot, surnameInput,
          unlinkBeforeUninstallNote, unlinkButton, verificationPanel, verifyButton);
    }
    // getResourceName turns the numeric id into its package:type/entry name. For example, a failed
    // portalNote lookup yields a name ending in id/portalNote, which makes the message readable
    // without decoding numbers.
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is signalled with NullPointerException, so callers of inflate or bind see
    // this exception type when the layout and the binding disagree.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
