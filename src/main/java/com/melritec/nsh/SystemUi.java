/*
 * Bridges a host runtime to Android UI: it finds the Activity behind a context, sets the status
 * bar, builds AlertDialogs whose choices go back as events through Mounter.eventMap, and launches
 * view intents and clipboard operations. A dialog is keyed by an int id in mounter.dialogs and
 * mounter.dialogMoves, and one answered flag is shared by its click listeners, its dismiss
 * listener and its move closure, so each dialog reports at most one answer. dialog() registers a
 * dialog only after showing it. closeDialog() and the move closure unregister before dismissing,
 * so the dismiss listener's registry check finds nothing to remove.
 */
package com.melritec.nsh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Objects;

// System UI and OS-integration helpers: status bar, dialogs, opening a URL, the app
// settings or a file, and the clipboard. The dialog helpers keep their state in the
// Mounter's dialog registries.
final class SystemUi
{
	/**
	 * No instances; every member is static.
	 */
	private SystemUi() {}

	// A context may wrap an Activity; walk the base contexts to find it.
	static Activity activity(Context c)
	{
		// An Activity is itself a ContextWrapper, so it is caught inside the loop; a context that
		// is not a wrapper, or a chain whose base context is null, ends the loop with null.
		while(c instanceof ContextWrapper)
		{
			if(c instanceof Activity a)
				return a;
			c = ((ContextWrapper)c).getBaseContext();
		}
		return null;
	}

	// Status bar over the current Activity's window — a context without an Activity is a no-op.
	static void statusBar(Context ctx, int bar, boolean hidden, boolean transparent)
	{
		Activity a = activity(ctx);
		if(a == null) return;
		statusBar(a.getWindow(), bar, hidden, transparent);
	}

	// `bar` 2, or 0 without `transparent`, asks for a light status bar (dark icons);
	// `hidden` hides the bar. On 30+ through WindowInsetsController, older releases use
	// the system UI visibility flags.
	static void statusBar(Window w, int bar, boolean hidden, boolean transparent)
	{
		if(w == null) return;
		// Bar 2 is light, bar 0 is light only when not transparent, and bar 1 or any other value is
		// dark.
		boolean light = bar == 2 || (bar == 0 && !transparent);
		if(Build.VERSION.SDK_INT >= 30)
		{
			WindowInsetsController wc = w.getInsetsController();
			// Without a controller neither the appearance nor the visibility changes.
			if(wc == null) return;
			// The mask argument limits the change to the light-status-bar bit, so other appearance
			// bits stay as they were.
			wc.setSystemBarsAppearance(light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
					WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
			if(hidden)
			{
				// A swipe brings the hidden bar back only for a moment.
				wc.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				wc.hide(WindowInsets.Type.statusBars());
			}
			else
			{
				wc.show(WindowInsets.Type.statusBars());
			}
		}
		else
		{
			View v = w.getDecorView();
			// Read-modify-write, so the flags other than these two bits are kept.
			int ui = v.getSystemUiVisibility();
			if(light)
			{
				ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			else
			{
				ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			if(hidden)
			{
				ui |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			else
			{
				ui &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			v.setSystemUiVisibility(ui);
		}
	}

	// Shows an AlertDialog with the given id: a title, a message and up to three buttons
	// (or a list of items when `list`). `kinds` per label: 0 default, 1 cancel-like (left
	// out of lists, never disabled by validation), 2 accented. The choice is reported
	// through answer().
	static void dialog(Mounter mounter,
			int id, String title, String message, boolean cancelable,
			boolean list, String[] labels, int[] kinds,
			// text — an editable field in the content (the answer carries its "value");
			// preselectAll selects the initial text so typing replaces it. validate (only
			// with a field) disables all but the kind-1 buttons while the field is empty.
			String text, String placeholder, boolean preselectAll, boolean validate)
	{
		// A missing or finishing Activity can't host a dialog — answer -1 right away.
		Activity host = activity(mounter.context);
		if(host == null || host.isFinishing())
		{
			answer(mounter, id, -1, null);
			return;
		}
		// answered — whether an answer has already been sent for this dialog; input — the
		// text field (null in list mode and without text). A dialog dismissed without an
		// answer reports index -1, with the field's value when it has one.
		boolean[] answered = new boolean[]{false};
		// Lambdas capture only effectively final locals, so the mutable flag and field sit in
		// one-element arrays shared by every listener and the move closure.
		EditText[] input = new EditText[]{null};
		AlertDialog.Builder b = new AlertDialog.Builder(host,
			mounter.night()
			? android.R.style.Theme_DeviceDefault_Dialog_Alert
			: android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		// dialogColors is read in day/night pairs at night + 2k: surface, onSurface,
		// onSurfaceVariant, barForeground, push; at night the indices are 1, 3, 5, 7, 9, so the
		// array needs at least ten entries, and 0 means unset throughout.
		int night = mounter.night() ? 1 : 0;
		int surface = mounter.dialogColors[night];
		int onSurface = mounter.dialogColors[night + 2];
		int onSurfaceVariant = mounter.dialogColors[night + 4];
		int barForeground = mounter.dialogColors[night + 6];
		int push = mounter.dialogColors[night + 8];
		if(title != null && !title.isEmpty())
			b.setTitle(colored(title, onSurface));
		// In list mode this is overridden to true further down.
		b.setCancelable(cancelable);
		boolean hasInput = !list && text != null;
		if(hasInput)
		{
			input[0] = textField(b, host, text, placeholder, preselectAll,
					onSurface, onSurfaceVariant);
		}

		if(list)
		{
			// kind-1 labels are left out of the list; ids maps rows back to label indices
			int n = 0;
			// kinds is counted here but indexed by the labels loop below, so both arrays must
			// have the same length. Example: labels [A, B, C], kinds [0, 1, 2] give labs [A,
			// C] and ids [0, 2]; tapping row 1 answers index 2.
			for(int kind : kinds)
				if(kind != 1) n++;
			CharSequence[] labs = new CharSequence[n];
			int[] ids = new int[n];
			for(int i = 0, k = 0; i < labels.length; i++)
				if(kinds[i] != 1)
				{
					// accented items use the push color when one is set
					int tone = kinds[i] == 2 && push != 0 ? push : onSurface;
					labs[k] = colored(labels[i], tone); ids[k] = i; k++;
				}
			// when the dialog has no title, the message serves as its title
			if((title == null || title.isEmpty()) && message != null)
				b.setTitle(colored(message, onSurface));
			// answered is set in the item handler, so the dismissal that follows the tap sends
			// no extra -1.
			b.setItems(labs, (d, i) ->
			{
				answered[0] = true;
				answer(mounter, id, ids[i], null);
			});
			// lists are always cancelable; a dismissal answers -1
			b.setCancelable(true);
		}
		else
		{
			// the last three labels become the positive, negative and neutral buttons
			if(message != null)
				b.setMessage(colored(message, onSurfaceVariant));
			// Example: labels [Cancel, Delete, OK] give positive OK (index 2), negative Delete
			// (1), neutral Cancel (0); labels before the last three get no button, and zero labels
			// give no buttons.
			int n = labels.length;
			if(n >= 1)
				b.setPositiveButton(labels[n - 1], (d, w) ->
				{
					answered[0] = true;
					// input[0] is null without a field, so the answer then has no "value".
					answer(mounter, id, n - 1, input[0]);
				});
			if(n >= 2)
				b.setNegativeButton(labels[n - 2], (d, w) ->
				{
					answered[0] = true;
					answer(mounter, id, n - 2, input[0]);
				});
			if(n >= 3)
				b.setNeutralButton(labels[n - 3], (d, w) ->
				{
					answered[0] = true;
					answer(mounter, id, n - 3, input[0]);
				});
		}
		// This runs on every close path: a button, a list item, back or outside touch, closeDialog
		// and the move closure.
		b.setOnDismissListener(d ->
		{
			// The test hook is cleared only if it still points at this dialog.
			if(TestAgent.shownDialog == d) TestAgent.shownDialog = null;
			// forget the registry entry only if it is still this dialog: a newer dialog
			// with the same id may have replaced it.
			if(mounter.dialogs.get(id) == d)
			{
				mounter.dialogs.remove(id);
				mounter.dialogMoves.remove(id);
			}
			// a dismissal without an answer reports -1, once
			if(!answered[0])
			{
				answered[0] = true;
				answer(mounter, id, -1, input[0]);
			}
		});
		AlertDialog dlg = b.create();
		// without a list or a field, focus the default button once shown
		if(!hasInput && !list)
			dlg.setOnShowListener(sh -> focusByDefault(dlg, kinds));
		// with a field, keep the soft keyboard shown
		if(hasInput && dlg.getWindow() != null)
			dlg.getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// The buttons only exist once the dialog has been shown, so the button tinting and
		// followTextField come after this call.
		dlg.show();
		TestAgent.shownDialog = dlg;
		// A second dialog with the same id replaces the entry without dismissing the first one.
		mounter.dialogs.put(id, dlg);
		// dialogMoves: closes this dialog silently and hands back a Runnable that shows it
		// again with the current field value; select-all is kept only while the value is
		// unchanged.
		mounter.dialogMoves.put(id, () ->
		{
			// With no field this keeps the original text, which may be null.
			String keep = input[0] != null ? input[0].getText().toString() : text;
			// Setting answered before dismissing keeps the dismiss listener from reporting -1, and
			// the removals make its registry check skip.
			answered[0] = true;
			mounter.dialogs.remove(id);
			mounter.dialogMoves.remove(id);
			dlg.dismiss();
			// Example: with preselectAll and an unedited field, the reshown field selects all
			// again; once the text has been edited, the cursor goes to the end instead.
			boolean reselect = preselectAll && Objects.equals(keep, text);
			return () -> dialog(mounter, id, title, message, cancelable,
					list, labels, kinds, keep, placeholder, reselect, validate);
		});
		// tint the dialog background with the surface color
		if(surface != 0 && dlg.getWindow() != null)
		{
			android.graphics.drawable.Drawable bg = dlg.getWindow().getDecorView().getBackground();
			// mutate() gives this dialog its own drawable state, so the tint doesn't leak into
			// other users of the same background.
			if(bg != null) bg.mutate().setTint(surface);
		}
		// button text colors: accented buttons use the push color, the rest the button color
		if(!list)
		{
			int[] dirs = new int[]{DialogInterface.BUTTON_POSITIVE,
				DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
			for(int i = 0; i < Math.min(labels.length, 3); i++)
			{
				android.widget.Button btn = dlg.getButton(dirs[i]);
				// Button i maps to kinds[n - 1 - i]: with three labels, the positive button reads
				// kinds[2], the negative kinds[1] and the neutral kinds[0].
				int tone = kinds[labels.length - 1 - i] == 2 && push != 0 ? push : barForeground;
				// A tone of 0 leaves the theme's button color.
				if(btn != null && tone != 0) btn.setTextColor(tone);
			}
		}
		// with a field: Enter/Done clicks the default button, validate gates the buttons
		if(input[0] != null)
			followTextField(dlg, input[0], kinds, validate);
	}

	// The text field in the content area, padded like the dialog's content.
	private static EditText textField(AlertDialog.Builder b, Activity host,
			String text, String placeholder, boolean preselectAll,
			int onSurface, int onSurfaceVariant)
	{
		// The builder's context carries the dialog theme, so the field is styled to match the
		// dialog.
		Context ctx = b.getContext();
		EditText field = new EditText(ctx);
		field.setSingleLine(true);
		// Done action, without the fullscreen/extracted IME UI
		field.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE
				| android.view.inputmethod.EditorInfo.IME_FLAG_NO_FULLSCREEN
				| android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		field.setText(text);
		if(placeholder != null) field.setHint(placeholder);
		// text and hint in the dialog's colors when set
		if(onSurface != 0) field.setTextColor(onSurface);
		if(onSurfaceVariant != 0) field.setHintTextColor(onSurfaceVariant);
		field.setSelectAllOnFocus(preselectAll);
		// text is non-null here, since a field is built only when text != null.
		if(!preselectAll) field.setSelection(text.length());
		// horizontal padding is the theme's preferred dialog padding
		int pad = 0;
		android.util.TypedValue tv = new android.util.TypedValue();
		// If the attribute doesn't resolve, pad stays 0 and the field runs to the content edges.
		if(ctx.getTheme().resolveAttribute(android.R.attr.dialogPreferredPadding, tv, true))
			pad = android.util.TypedValue.complexToDimensionPixelSize(tv.data,
				host.getResources().getDisplayMetrics());
		FrameLayout box = new FrameLayout(ctx);
		box.setPadding(pad, 0, pad, 0);
		box.addView(field, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
		b.setView(box);
		field.requestFocus();
		return field;
	}

	// Default focus: the first shown kind-0 button, else the first shown kind-1 button.
	private static void focusByDefault(AlertDialog dlg, int[] kinds)
	{
		android.widget.Button first = shownButton(dlg, kinds, 0);
		android.widget.Button tgt = first != null ? first : shownButton(dlg, kinds, 1);
		if(tgt == null) return;
		tgt.setFocusedByDefault(true);
		tgt.requestFocus();
		// on leaving touch mode, give the focus back to the button
		View decor = dlg.getWindow().getDecorView();
		// The dialog is shown once per call, so this listener is added once per dialog.
		decor.getViewTreeObserver().addOnTouchModeChangeListener(touch ->
		{
			// post defers the focus request until the touch-mode change has finished.
			if(!touch) tgt.post(tgt::requestFocus);
		});
	}

	// A visible button of the given kind, searched from positive to neutral, or null.
	// positive=kinds[n-1], negative=kinds[n-2], neutral=kinds[n-3].
	private static android.widget.Button shownButton(AlertDialog dlg, int[] kinds, int kind)
	{
		int n = kinds.length;
		int base = n - 1; // index of kinds for BUTTON_POSITIVE
		int[] dirs = new int[]{DialogInterface.BUTTON_POSITIVE,
			DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
		// At most three entries are checked. Example: kinds [1, 0] checks kinds[1] as positive,
		// then kinds[0] as negative; with empty kinds the loop never runs and null is returned.
		for(int i = base, k = 0; i >= Math.max(0, n - 3); i--, k++)
			if(kinds[i] == kind)
			{
				android.widget.Button b = dlg.getButton(dirs[k]);
				if(b != null && b.getVisibility() == View.VISIBLE) return b;
			}
		return null;
	}

	// Enter/Done in the field clicks the default (kind-0) button; with validation, all but
	// the kind-1 buttons are disabled while the field is empty.
	private static void followTextField(AlertDialog dlg, EditText field,
			int[] kinds, boolean validate)
	{
		int n = kinds.length;
		int fwd = -1;
		int[] dirs = new int[]{DialogInterface.BUTTON_POSITIVE,
			DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
		// fwd indexes dirs. Example: kinds [0, 1] skip the positive button (kind 1) and pick i =
		// 1, the negative button; with no kind-0 button, fwd stays -1.
		for(int i = 0; i < Math.min(n, 3) && fwd < 0; i++)
			if(kinds[n - 1 - i] == 0) fwd = i; // first kind-0 button from the positive end
		final int defaultIdx = fwd;
		field.setOnEditorActionListener((v, action, key) ->
		{
			// Both the IME Done action and a hardware Enter key-down count; an Enter key-up
			// returns false.
			boolean go = action == android.view.inputmethod.EditorInfo.IME_ACTION_DONE
					|| (key != null && key.getKeyCode() == KeyEvent.KEYCODE_ENTER
							&& key.getAction() == KeyEvent.ACTION_DOWN);
			if(!go) return false;
			// goes through the button's own click handler
			android.widget.Button ok = defaultIdx >= 0 ? dlg.getButton(dirs[defaultIdx]) : null;
			// A button disabled by validation is not clicked. The action is still consumed, so an
			// empty validated field ignores Enter.
			if(ok != null && ok.isEnabled()) ok.performClick();
			return true;
		});
		if(!validate) return;
		Runnable sync = () ->
		{
			// Only length is checked, so a field holding just spaces counts as filled.
			boolean empty = field.getText().length() == 0;
			for(int i = 0; i < Math.min(n, 3); i++)
			{
				android.widget.Button b = dlg.getButton(dirs[i]);
				if(b == null) continue;
				boolean gate = empty && kinds[n - 1 - i] != 1;
				b.setEnabled(!gate);
				// dim disabled buttons
				b.setAlpha(gate ? 0.38f : 1f);
			}
		};
		// Running once up front matches the buttons to the initial text; an empty initial text
		// starts with the gated buttons disabled.
		sync.run();
		field.addTextChangedListener(new android.text.TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int a, int c, int a2) {}
			public void onTextChanged(CharSequence s, int a, int c, int a2) {}
			public void afterTextChanged(android.text.Editable s) { sync.run(); }
		});
	}

	// closeDialog — unregister and dismiss the dialog with this id; an unknown id is a no-op.
	static void closeDialog(Mounter mounter, int id)
	{
		AlertDialog dlg = mounter.dialogs.get(id);
		if(dlg == null) return;
		// The entry is removed first, so the dismiss listener doesn't touch the registry; answered
		// is still false, so closing this way reports -1.
		mounter.dialogs.remove(id);
		mounter.dialogMoves.remove(id);
		dlg.dismiss();
	}

	// The text in the given color; color 0 leaves the string as it is.
	private static CharSequence colored(String s, int color)
	{
		if(color == 0) return s;
		android.text.SpannableString sp = new android.text.SpannableString(s);
		// The span covers the whole string with no span flags.
		sp.setSpan(new android.text.style.ForegroundColorSpan(color), 0, sp.length(), 0);
		return sp;
	}

	// Reports the chosen index for the dialog id; with a field, its text comes as "value".
	private static void answer(Mounter mounter, int id, int index, EditText input)
	{
		// id and index go out as doubles.
		if(input == null)
			mounter.eventMap(1, 38,
				new String[]{"id", "index"},
				new Object[]{(double)id, (double)index});
		else
			mounter.eventMap(1, 38,
				new String[]{"id", "index", "value"},
				new Object[]{(double)id, (double)index,
					input.getText().toString()});
	}

	// openUrl — ACTION_VIEW for the URL; without an Activity the intent gets NEW_TASK.
	// False when no app can handle it or the launch is refused.
	static boolean openUrl(Context ctx, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Activity act = activity(ctx);
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK; the same
		// launch pattern recurs in openAppSettings and openPath.
		if(act == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			(act != null ? act : ctx).startActivity(intent);
			return true;
		}
		catch(ActivityNotFoundException | SecurityException e)
		{
			return false;
		}
	}

	// openAppSettings — the system details screen for this app's package, launched like
	// openUrl. False when it couldn't be started.
	static boolean openAppSettings(Context ctx)
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", ctx.getPackageName(), null));
		Activity act = activity(ctx);
		if(act == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			(act != null ? act : ctx).startActivity(intent);
			return true;
		}
		catch(ActivityNotFoundException | SecurityException e)
		{
			return false;
		}
	}

	// openPath — open an existing file through FilesProvider's content URI with read
	// permission granted. False without a URI, for a non-file, or when no app handles it.
	static boolean openPath(Context ctx, String path)
	{
		File f = new File(path);
		Uri uri = FilesProvider.uriFor(ctx, f);
		// Both checks must pass: the provider must map the file to a URI, and the path must be an
		// existing regular file.
		if(uri == null || !f.isFile()) return false;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, FilesProvider.typeOf(ctx, f));
		// The grant lets the receiving app read the content URI without any storage permission of
		// its own.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Activity act = activity(ctx);
		if(act == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			(act != null ? act : ctx).startActivity(intent);
			return true;
		}
		catch(ActivityNotFoundException | SecurityException e)
		{
			return false;
		}
	}

	// Puts plain text on the clipboard.
	static void setClipboard(Context ctx, String text)
	{
		ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		// Without a clipboard service the call silently does nothing; the clip gets no label.
		if(cm != null) cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	// Puts text with an HTML form on the clipboard.
	static void setClipboardHtml(Context ctx, String text, String html)
	{
		ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		if(cm != null) cm.setPrimaryClip(ClipData.newHtmlText(null, text, html));
	}

	// readClipboard — the clipboard's text, or null when there is none. With probe only the
	// clip description is checked: "" when it holds plain text or HTML, else null.
	static String readClipboard(Context ctx, boolean probe)
	{
		ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		if(cm == null || !cm.hasPrimaryClip()) return null;
		if(probe)
		{
			ClipDescription desc = cm.getPrimaryClipDescription();
			// Probing reads only the description, not the clip content; the empty string marks
			// text as available, as distinct from null.
			return desc != null
				&& (desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
					|| desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
				? "" : null;
		}
		ClipData clip = cm.getPrimaryClip();
		if(clip == null || clip.getItemCount() == 0) return null;
		// Only the first item is read; coerceToText also turns non-text items into text, and empty
		// text returns null, the same as no clip.
		CharSequence cs = clip.getItemAt(0).coerceToText(ctx);
		return cs != null && cs.length() > 0 ? cs.toString() : null;
	}
}
