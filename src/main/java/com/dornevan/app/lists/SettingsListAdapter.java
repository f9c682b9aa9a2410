/*
 * Backs a settings screen of nine fixed rows grouped under two sticky headers, "My Account" for
 * positions 0 to 3 and "More Info" for the rest. getView chooses each row's behavior by position.
 * The phone and name rows show values from the current account, while other rows open an activity,
 * a web page or an email chooser. The last row shows only a logout button, whose confirmation
 * dialog logs out on Yes. Every behavior and header is tied to a position, so any change to
 * settingsList order needs matching changes in getView, getHeaderView and getHeaderId.
 */
package com.dornevan.app.lists;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dornevan.app.R;
import com.dornevan.app.activities.BlockedActivity;
import com.dornevan.app.activities.UpdateNameActivity;
import com.dornevan.app.activities.UpdatePhotoActivity;
import com.dornevan.app.managers.AccountManager;
import com.dornevan.app.util.AccountUtil;
import com.dornevan.app.util.UI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import timber.log.Timber;

public class SettingsListAdapter extends BaseAdapter implements
    StickyListHeadersAdapter {


  /**
   * Caches the header's text view; nextButton is never assigned.
   */
  class HeaderViewHolder {
    Button nextButton;
    TextView text;
  }

  class SettingsViewHolder {
    TextView name;
    TextView value;
    ViewGroup container;
    Button logoutButton;
  }

  private HashMap<Integer, Boolean> selected;
  private LayoutInflater inflater;
  private Context context;
  private ArrayList<String> settingsList;

  public SettingsListAdapter(Context context) {
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.context = context;
    // Order is load-bearing: index 3, "Blocked People", ends the "My Account" group because the
    // header split is position < 4, and "Logout" must stay last because getView detects it as
    // size() - 1.
    settingsList = new ArrayList<>(Arrays.asList(new String[] {
        "Phone Number",
        "Name",
        "Set Picture",
        "Blocked People",
        "Terms Of Use",
        "Privacy Policy",
        "Support",
        "Feedback",
        "Logout"}));
  }

  @Override
  public int getCount() {
    return settingsList.size();
  }

  @Override
  public Object getItem(int position) {
    return settingsList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * A single view type means any row's view may be recycled into any other row, which is why each
   * branch below resets visibility and listeners.
   */
  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final SettingsViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.activity_settings_list_item, null);
      holder = new SettingsViewHolder();
      holder.name = (TextView) convertView.findViewById(R.id.settingsName);
      holder.value = (TextView) convertView.findViewById(R.id.settingsValue);
      holder.container = (ViewGroup) convertView.findViewById(R.id.container);
      holder.logoutButton = (Button) convertView.findViewById(R.id.logoutButton);
      convertView.setTag(holder);
    } else {
      holder = (SettingsViewHolder) convertView.getTag();
    }

    // Titles are parsed as HTML, and the link movement method lets any links in that markup
    // respond to taps; plain titles render unchanged.
    holder.name.setMovementMethod(LinkMovementMethod.getInstance());
    holder.name.setText(Html.fromHtml(settingsList.get(position)));

    // Checked before the numbered branches, so with nine titles position 8 lands here and the
    // final else is never reached.
    if (position == settingsList.size() - 1) {
      holder.logoutButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
                    // Both dialog buttons share dialogClickListener, which branches on the button
                    // that was pressed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.confirm_logout)
                      .setPositiveButton("Yes", dialogClickListener)
                      .setNegativeButton("No", dialogClickListener).show();
                  }
        }
      );
    } else if (position == 0) {
      // The value text is reset on each bind because a recycled view may still show the other
      // row's value.
      holder.value.setText(AccountManager.getInstance().getCurrentUser().normalDisplay);
      UI.visible(holder.value);
      // A recycled row may still carry another row's actions; this row has none.
      holder.container.setOnClickListener(null);
      holder.name.setOnClickListener(null);
    } else if (position == 1) {
      holder.value.setText(AccountManager.getInstance().getCurrentUser().name);
      UI.visible(holder.value);

      // Listeners go on both the container and the name, so a tap on either opens the same screen.
      holder.container.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent updateNameIntent = new Intent(context, UpdateNameActivity.class);
            context.startActivity(updateNameIntent);
          }
        }
      );

      holder.name.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent updateNameIntent = new Intent(context, UpdateNameActivity.class);
            context.startActivity(updateNameIntent);
          }
        }
      );
    } else if (position == 2) {
      holder.container.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent updatePhotoIntent = new Intent(context, UpdatePhotoActivity.class);
            context.startActivity(updatePhotoIntent);
          }
        }
      );

      holder.name.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent updatePhotoIntent = new Intent(context, UpdatePhotoActivity.class);
            context.startActivity(updatePhotoIntent);
          }
        }
      );
      // Rows without a value hide it, since the view may come from the phone or name row where it
      // was shown.
      UI.gone(holder.value);
    } else if (position == 3) {
      holder.container.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent blockedIntent = new Intent(context, BlockedActivity.class);
            context.startActivity(blockedIntent);
          }
        }
      );
      holder.name.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent blockedIntent = new Intent(context, BlockedActivity.class);
            context.startActivity(blockedIntent);
          }
        }
      );
      UI.gone(holder.value);
    } else if (position == 4) {
      holder.container.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Opens the terms page in whatever app handles ACTION_VIEW for it.
            context.startActivity(
              new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://company.example/terms")));
          }
        }
      );
      holder.name.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            context.startActivity(
              new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://company.example/terms")));
          }
        }
      );
      UI.gone(holder.value);
    } else if (position == 5) {
      holder.container.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            context.startActivity(
              new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://company.example/privacy")));
          }
        }
      );
      holder.name.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            context.startActivity(
              new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://company.example/privacy")));
          }
        }
      );
      UI.gone(holder.value);
    } else if (position == 6) {
      holder.container.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // A plain-text send intent with only a recipient set, wrapped in a chooser so the user
            // picks the mail app each time.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                 new String[]{"needsomehelp@company.example"});
            emailIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(emailIntent, "Send Email to Company"));
          }
        }
      );
      holder.name.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                 new String[]{"needsomehelp@company.example"});
            emailIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(emailIntent, "Send Email to Company"));
          }
        }
      );
      UI.gone(holder.value);
    }  else if (position == 7) {
      holder.container.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Same as the support row but with a different recipient, so feedback goes to its own
            // inbox.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                 new String[]{"talktome@company.example"});
            emailIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(emailIntent, "Send Email to Company"));
          }
        }
      );
      holder.name.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                                 new String[]{"talktome@company.example"});
            emailIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(emailIntent, "Send Email to Company"));
          }
        }
      );
      UI.gone(holder.value);
    } else {
      UI.gone(holder.value);
    }

    // The last row shows only the logout button
    if (position == settingsList.size() - 1) {
      // Hiding the container also keeps out of reach any stale container listener left on a
      // recycled view, and the else branch restores the container for ordinary rows.
      UI.visible(holder.logoutButton);
      UI.gone(holder.container);
    } else {
      UI.gone(holder.logoutButton);
      UI.visible(holder.container);
    }

    return convertView;
  }

  /**
   * Shared by both dialog buttons: positive logs out through AccountUtil with this adapter's
   * context, and negative only logs the choice.
   */
  DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          AccountUtil.getInstance().logout(context);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
          Timber.d("noop");
          break;
      }
    }
  };


  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    HeaderViewHolder holder;
    if (convertView == null) {
      holder = new HeaderViewHolder();

      convertView = inflater.inflate(R.layout.activity_settings_header, parent, false);
      holder.text = (TextView) convertView.findViewById(R.id.textHeader);
      convertView.setTag(holder);
    } else {
      holder = (HeaderViewHolder) convertView.getTag();
    }

    // Uses the same position < 4 split as getHeaderId, so each group's text matches its id; for
    // example, position 3 shows "My Account" and position 4 shows "More Info".
    if (position < 4) {
      holder.text.setText("My Account");
    } else {
      holder.text.setText("More Info");
    }
    return convertView;
  }

  @Override
  public long getHeaderId(int position) {
    // Rows sharing an id are grouped under one sticky header: positions 0 to 3 return 0 and
    // positions 4 to 8 return 1.
    if (position < 4) {
      return 0;
    } else {
      return 1;
    }
  }
}
