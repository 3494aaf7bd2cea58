/*
 * Modal dialog with optional title, icon, message and two buttons, configured through chainable
 * setters and public fields. onCreate inflates the layout, binds the views, pushes the stored
 * state into them and routes clicks to the listener; show pushes the state again so changes made
 * after creation appear on the next show.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seven.zdb.vivo.R;

public class PermissionDialog extends Dialog {

  /**
   * 弹窗点击监听器
   */
  public interface DialogButtonListener {

    void onPositiveClick();

    void onNegativeClick();
  }

  public Button negativeButton;

  public Button positiveButton;

  public View dividerView;

  public String negativeText;

  public String positiveText;

  public String messageText;

  public String titleText;

  public TextView messageView;

  public TextView titleView;

  public ImageView iconView;

  /**
   * -1 means no icon, and updateViews then hides the image view.
   */
  public int iconResId = -1;

  public DialogButtonListener listener;
  /**
   * Hides only the negative button and the divider; the positive button stays visible.
   */
  public boolean hideButtons = false;

  public PermissionDialog(Context context) {
    super(context, R.style.CustomDialog);
  }

  /**
   * Setters only store values and return this for chaining; nothing reaches the views until
   * updateViews runs.
   */
  public PermissionDialog setIconResId(int iconResId) {
    this.iconResId = iconResId;
    return this;
  }

  public PermissionDialog setListener(DialogButtonListener listener) {
    this.listener = listener;
    return this;
  }

  public PermissionDialog setMessageText(String message) {
    messageText = message;
    return this;
  }

  public PermissionDialog setHideButtons(boolean hide) {
    this.hideButtons = hide;
    return this;
  }
  public PermissionDialog setTitleText(String titleText) {
    this.titleText = titleText;
    return this;
  }

  /**
   * 绑定视图
   *
   */
  public final void bindViews() {
    // The view fields stay null until this runs, and it needs the content view set by onCreate.
    this.negativeButton = (Button) findViewById(R.id.per_negtive);
    this.positiveButton = (Button) findViewById(R.id.per_positive);
    this.titleView = (TextView) findViewById(R.id.per_title);
    this.messageView = (TextView) findViewById(R.id.per_message);
    this.iconView = (ImageView) findViewById(R.id.per_image);
    this.dividerView = findViewById(R.id.per_column_line);
  }

  public final void bindListeners() {
    this.positiveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // With no listener the click does nothing, and the dialog is not dismissed here in either
        // case.
        if (listener != null) {
          listener.onPositiveClick();
        }
      }
    });

    this.negativeButton.setOnClickListener(new View.OnClickListener() {

    @Override
    public void onClick(View v) {
        if (listener != null) {
          listener.onNegativeClick();
        }
    }
    });
  }

  /**
   * Needs bindViews to have run first, since every branch dereferences a view field.
   */
  public final void updateViews() {
    if (!TextUtils.isEmpty(titleText)) {
      titleView.setText(titleText);
      titleView.setVisibility(View.VISIBLE);
    } else {
      titleView.setVisibility(View.GONE);
    }
    // An empty message leaves the message view's current text in place.
    if (!TextUtils.isEmpty(messageText)) {
      messageView.setText(messageText);
    }
    // positiveText and negativeText have no setters; they are read straight from the public
    // fields, with fixed labels when empty.
    if (!TextUtils.isEmpty(positiveText)) {
      positiveButton.setText(positiveText);
    } else {
      positiveButton.setText("确定");
    }
    if (!TextUtils.isEmpty(negativeText)) {
      negativeButton.setText(negativeText);
    } else {
      negativeButton.setText("取消");
    }

    if (iconResId != -1) {
      iconView.setImageResource(iconResId);
      iconView.setVisibility(View.VISIBLE);
    } else {
      iconView.setVisibility(View.GONE);
    }
    if (hideButtons) {
      dividerView.setVisibility(View.GONE);
      negativeButton.setVisibility(View.GONE);
    } else {
      negativeButton.setVisibility(View.VISIBLE);
      dividerView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Content must be set before binding, and binding must come before updateViews and
    // bindListeners.
    setContentView(R.layout.dialog);
    setCanceledOnTouchOutside(false);
    bindViews();
    updateViews();
    bindListeners();
  }

  @Override
  public void show() {
    // super.show() runs onCreate on the first show, so the views exist before updateViews is
    // called.
    super.show();
    updateViews();
  }
}
