/*
 * Sends the user on to the manager app or, if it is missing, offers to fetch it from the market.
 * onCreate probes for the manager package with createPackageContext. On success it launches the
 * manager's settings.SelectionActivity with this package's name in the "theme" extra and finishes.
 * On failure it shows a one-button dialog built by the nested CustDlg.Builder, where confirming
 * opens the manager's market page and finishes and cancelling just finishes, so the activity never
 * stays open after that choice.
 */
package net.elrivo.keyguard.DLTO_1333674027383;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class GuideActivity extends Activity {
    
    /**
     * Dialog id shared by showDialog, removeDialog and onCreateDialog; onCreateDialog returns null
     * for any other id.
     */
    private static final int DIALOG_GUIDE_INSTALL_MANAGER = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Stays null when the lookup throws NameNotFoundException, which is how a missing manager
        // is detected.
        Context managerContext = null;
        try {
            managerContext = this.createPackageContext("net.elrivo.keyguard.manager", Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (managerContext == null) {
            showDialog(DIALOG_GUIDE_INSTALL_MANAGER);
        } else {
            Intent it = new Intent();
            String managerPkgName = managerContext.getPackageName();
            // The target class is the manager's package plus ".settings.SelectionActivity", e.g.
            // net.elrivo.keyguard.manager.settings.SelectionActivity.
            it.setClassName(managerPkgName, managerPkgName + ".settings.SelectionActivity");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tells the manager which package started it, under the key "theme".
            it.putExtra("theme", getPackageName());
            startActivity(it);
            
            // Finishing here leaves only the manager's screen; this activity shows nothing itself
            // on this path.
            finish();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GUIDE_INSTALL_MANAGER: {
                CustDlg.Builder builder = new CustDlg.Builder(this);
                builder.setIcon(R.drawable.elrivo_questionmark_icon);
                builder.setMessage(R.string.msg_install_manager);
                // No negative button is set, so the builder hides the cancel view; the back key
                // cancels the dialog and reaches the cancel listener instead.
                builder.setPositiveButton(R.string.elrivo_ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // removeDialog dismisses the dialog and drops the cached instance, so a
                        // later showDialog builds a fresh one.
                        removeDialog(DIALOG_GUIDE_INSTALL_MANAGER);
                        goToMarket(GuideActivity.this);
                        finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(DIALOG_GUIDE_INSTALL_MANAGER);
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            }
        }
        return dialog;
    }
    
    private static void goToMarket(Context ctx) {
        Uri uri = Uri.parse("market://details?id=net.elrivo.keyguard.manager");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
    
    /**
     * Dialog whose whole look comes from the setting_custdlg layout; the Builder creates it with
     * the ThemePopupDlg style.
     */
    private static class CustDlg extends Dialog {
        
        public CustDlg(Context context, int theme) {
            super(context, theme);
        }
        
        public CustDlg(Context context) {
            super(context);
        }
        
        /**
         * Collects message, icon and listeners, then create() applies them to a freshly inflated
         * layout. Resource ids are turned into strings at once through mContext, so each setter
         * needs a valid context.
         */
        public static class Builder {
            private Context mContext;
            
            private String mMessage;
            
            private int mIconId;
            
            private String mPositiveButtonText;
            private String mNegativeButtonText;
            
            private OnClickListener mPositiveButtonClickListener;
            private OnClickListener mNegativeButtonClickListener;
            
            private OnCancelListener mCancelListener;
            
            public Builder(Context context) {
                // Icon used when setIcon is never called.
                mIconId = R.drawable.elrivo_questionmark_icon;
                mContext = context;
            }
            
            public Builder setMessage(int message) {
                // getText returns a CharSequence; the cast to String needs the resource to be
                // plain, unstyled text.
                mMessage = (String) mContext.getText(message);
                return this;
            }
            
            public Builder setIcon(int icon) {
                mIconId = icon;
                return this;
            }
            
            public Builder setPositiveButton(int positiveButtonText, OnClickListener listener) {
                mPositiveButtonText = (String) mContext.getText(positiveButtonText);
                mPositiveButtonClickListener = listener;
                return this;
            }
            
            public Builder setNegativeButton(int negativeButtonText, OnClickListener listener) {
                mNegativeButtonText = (String) mContext.getText(negativeButtonText);
                mNegativeButtonClickListener = listener;
                return this;
            }
            
            public Builder setOnCancelListener(OnCancelListener l) {
                mCancelListener = l;
                return this;
            }
            
            public CustDlg create() {
                // Each call to create() inflates a new layout and a new dialog; nothing is shared
                // between dialogs from the same builder.
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final CustDlg dialog = new CustDlg(mContext, R.style.ThemePopupDlg);
                View layout = inflater.inflate(R.layout.setting_custdlg, null);
                // Full width and wrapped height are applied first, before the child views are
                // filled in.
                dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                
                ((ImageView) layout.findViewById(R.id.id_setting_custdlg_icon)).setImageResource(mIconId);
                
                // The stored button text only decides visibility: null hides the button, while the
                // label shown comes from the layout. Text without a listener leaves a visible
                // button that does nothing.
                if (mPositiveButtonText != null) {
                    if (mPositiveButtonClickListener != null) {
                        ((Button) layout.findViewById(R.id.id_setting_custdlg_ok))
                                .setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // The listener gets the dialog and BUTTON_POSITIVE; the
                                        // click does not dismiss the dialog, so the listener must
                                        // close it or finish the activity.
                                        mPositiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                    }
                                });
                    }
                } else {
                    layout.findViewById(R.id.id_setting_custdlg_ok).setVisibility(View.GONE);
                }
                
                if (mNegativeButtonText != null) {
                    if (mNegativeButtonClickListener != null) {
                        ((Button) layout.findViewById(R.id.id_setting_custdlg_cancel))
                                .setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        mNegativeButtonClickListener.onClick(dialog,
                                                DialogInterface.BUTTON_NEGATIVE);
                                    }
                                });
                    }
                } else {
                    layout.findViewById(R.id.id_setting_custdlg_cancel).setVisibility(View.GONE);
                }
                
                // A null listener leaves cancelling with no extra handling.
                dialog.setOnCancelListener(mCancelListener);
                
                // With no message set, whatever text the layout defines stays.
                if (mMessage != null) {
                    ((TextView) layout.findViewById(R.id.message)).setText(mMessage);
                }
                
                dialog.setContentView(layout);
                return dialog;
            }
        }
    }
}
