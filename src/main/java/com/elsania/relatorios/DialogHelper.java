/*
 * Builds AlertDialogs that collect free text, a capitalised name, an email or a phone number, and
 * reads the id, email or phone of a picked contact from the Android contacts provider. Every
 * dialog factory ends in createInputDialog. That method puts the input view inside the wrapper
 * from wrapInLayout, fills the optional label, and wires OK to an OkListener that hands the
 * field's text and a request code to a DialogCallback; Cancel only closes. The email and phone
 * factories return the search layout instead of the dialog, so a caller can later push a picked
 * contact's value into it through updateIfShown while the dialog is still visible.
 */
package com.elsania.relatorios;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsania.relatorios.widgets.AutoCompleteSearchLayout;
import com.elsania.relatorios.widgets.EmailSearchLayout;
import com.elsania.relatorios.widgets.PhoneSearchLayout;

public class DialogHelper {

	/**
	 * Interceptar eventos da caixa de dialgo
	 */
	public interface DialogCallback {
		/**
		 * Implementar para reagir ao confirmar a caixa de dialogo de texto
		 * 
		 * @param requestCode
		 *            Identificador de requisição
		 * @param text
		 *            O valor inserido pelo usuario
		 */
		public void onOkClicked(int requestCode, String text);
	}

	/**
	 * Queries only the _ID column of the given Uri and returns the first row's id as text. When no
	 * row matches, it returns "-1", and getContactEmail and getContactPhone then use that value in
	 * their "person = " selection on older releases.
	 */
	public static String getContactId(Activity activity, Uri contactUri) {
		final String[] projection = { ContactsContract.Contacts._ID };
		final Cursor cursor = activity.getContentResolver().query(contactUri,
				projection, null, null, null);

		long id = -1;
		try {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
		} finally {
			// Closing in finally releases the cursor even when moveToFirst or getLong throws.
			cursor.close();
		}

		return String.valueOf(id);
	}

	/**
	 * Resolves title and label from string resources and forwards them unchanged. It is used by
	 * the email widget and by the phone overload that takes no counter.
	 */
	private static AlertDialog createDialogWithResources(View inputLayout,
			EditText inputField, String initialText, int titleRes,
			int labelResId, Activity activity, int requestCode,
			DialogCallback callback) {

		final String title = activity.getString(titleRes);
		final String hint = activity.getString(labelResId);
		
		return createInputDialog(inputLayout, inputField, initialText, title,
				hint, activity, requestCode,
				callback);
	}

	/**
	 * Shared end point of every dialog. OkListener reads inputField when OK is clicked, so
	 * inputField must be the EditText actually placed inside inputLayout, or the callback gets
	 * text the user never saw.
	 */
	private static AlertDialog createInputDialog(View inputLayout,
			final EditText inputField, String initialText, String title,
			String hint, Activity context, final int requestCode,
			final DialogCallback callback) {
		final TextView label = (TextView) inputLayout
				.findViewById(R.id.lblInput);
		// The label is filled only when the layout contains a view with id lblInput. Layouts
		// without one skip this step.
		if (label != null) {
			final String details = AppUtils.formatLabelDetail(context, hint);

			label.setText(details);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setView(inputLayout).setPositiveButton(android.R.string.ok,
						new OkListener(inputField, callback, requestCode))
				.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog alertDialog = builder.create();
		// The keyboard is requested only when there is no initial text. Prefilled dialogs open
		// without forcing it up. The soft input mode is set before show() so it is in effect when
		// the window first appears.
		if (AppUtils.isEmptyString(initialText)) {
			setSoftInputVisible(alertDialog);
		}

		alertDialog.show();

		// Initial text is applied after show(). Search layouts receive it through their own
		// setText together with a reference to the dialog; plain fields get it directly.
		if (inputLayout instanceof AutoCompleteSearchLayout) {
			final AutoCompleteSearchLayout autoSearch = (AutoCompleteSearchLayout) inputLayout;
			autoSearch.setText(initialText);
			autoSearch.setCurrentDialog(alertDialog);
		} else {
			inputField.setText(initialText);
		}

		return alertDialog;
	}

	/**
	 * Resource-id variant of createTypedDialog. The keyboard behaviour comes entirely from the
	 * caller's inputType flags.
	 */
	public static AlertDialog createInputDialogRes(int inputType,
			String initialText, int titleRes, int hintRes, Activity context,
			int requestCode, DialogCallback callback) {

		final String title = context.getString(titleRes);
		final String hint = context.getString(hintRes);
		return createTypedDialog(inputType, initialText, title, hint, context,
				requestCode, callback);
	}

	public static AlertDialog createTypedDialog(int inputType,
			String initialText, String title, String hint, Activity context,
			int requestCode, DialogCallback callback) {
		// A new EditText is built for every dialog, so no field is shared between dialogs.
		final EditText inputField = new EditText(context, null);
		inputField.setInputType(inputType);

		View alertDialogLayout = wrapInLayout(inputField, context);

		return createInputDialog(alertDialogLayout, inputField, initialText,
				title, hint, context, requestCode, callback);
	}

	public static AlertDialog createCapWordsDialog(String initialText,
			int titleRes, int hintRes, Activity context, int requestCode,
			DialogCallback callback) {
		// Example: TYPE_CLASS_TEXT combined with FLAG_CAP_WORDS makes the keyboard start each word
		// with a capital letter, which suits names.
		final int inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		return createInputDialogRes(inputType, initialText, titleRes, hintRes,
				context, requestCode, callback);
	}

	public static AlertDialog createTextDialogRes(String initialText, int titleRes,
			int hintRes, Activity context, int requestCode,
			DialogCallback callback) {
		return createTextDialog(initialText, context.getString(titleRes), context
				.getString(hintRes), context, requestCode, callback);
	}

	/**
	 * Cria um dialogo para coletar o texto desejado
	 * 
	 * @param message
	 *            Mensagem padrão inicial
	 * @param title
	 *            Título do dialogo
	 * @param hint
	 *            Texto de aviso ao campo de entrada
	 * @param activity
	 *            Activity onde o dialogo será exibido
	 * @param callback
	 *            Notificação ao completar o dialogo
	 * @return Dialogo criado
	 */
	public static AlertDialog createTextDialog(final String message, String title,
			String hint, Activity activity, final int requestCode,
			final DialogCallback callback) {
		// Long-message variation plus the multi-line flag lets the field grow over several lines
		// instead of submitting on Enter.
		final int inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE;

		return createTypedDialog(inputType, message, title, hint, activity,
				requestCode, callback);
	}

	/**
	 * Opens an email dialog whose OK always reports request code 30003. It returns the
	 * EmailSearchLayout whatever dialog is created, so the caller can keep it for updateIfShown.
	 */
	public static AutoCompleteSearchLayout createEmailWidget(String initialText,
			int titleRes, int hintRes, Activity activity, DialogCallback callback) {
		final AutoCompleteSearchLayout emailInput = new EmailSearchLayout(activity, null);
		final View inputLayout = wrapInLayout(emailInput, activity);

		final EditText inputField = emailInput.getTextView();

		final int requestCode = 30003;
		return createDialogWithResources(inputLayout, inputField, initialText,
				titleRes, hintRes, activity, requestCode,
				callback) == null ? emailInput : emailInput;
	}

	/** Cria um dialogo para coletar um telefone */
	public static AutoCompleteSearchLayout createPhoneWidget(String initialText,
			int title, int resourceHint, Activity context, int counterId,
			DialogCallback callback) {
		final PhoneSearchLayout inputLayout = new PhoneSearchLayout(context,
				null);
		// The same counterId feeds both the layout's requestOffset and the request code below.
		// Each counter gives its own code: 0 gives 30005, and 2 gives 30007.
		inputLayout.requestOffset = counterId;
		final View view = wrapInLayout(inputLayout, context);

		final EditText inputField = inputLayout.getTextView();
		final String hint = context.getString(resourceHint);

		createInputDialog(view, inputField, initialText,
				context.getString(title), hint, context, counterId + 30005, callback);

		return inputLayout;
	}

	/** Cria um dialogo para coletar um telefone */
	public static AutoCompleteSearchLayout createPhoneWidget(String initialText,
			int title, int resourceHint, Activity context,
			DialogCallback callback) {
		// Uses the fixed request code 30005, the same as counterId 0 in the other overload, but
		// leaves requestOffset at the layout's default.
		final AutoCompleteSearchLayout inputLayout = new PhoneSearchLayout(context,
				null);
		final View view = wrapInLayout(inputLayout, context);

		final EditText inputField = inputLayout.getTextView();

		createDialogWithResources(view, inputField, initialText, title, resourceHint,
				context, 30005, callback);
		return inputLayout;
	}

	/**
	 * Inflates com_dialog_view, whose root must be a LinearLayout because it is cast. The input is
	 * appended full width with height wrapping its content, so it appears after any views the
	 * inflated layout already contains.
	 */
	public static View wrapInLayout(final View inputComponent, Context context) {
		final LinearLayout contactWrapper = (LinearLayout)AppUtils.inflateDialogLayout(context, R.layout.com_dialog_view);

		final LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		contactWrapper.addView(inputComponent, params);
		return contactWrapper;
	}

    /**
     * Writes the value and closes the suggestion drop-down only when the layout is non-null and
     * isShown() reports it visible. The return value tells the caller whether the value was
     * applied; false means it was dropped.
     */
    public static boolean updateIfShown(AutoCompleteSearchLayout autoCompleteSearch, String email) {
		final boolean applied;
        if (autoCompleteSearch != null && autoCompleteSearch.isShown()) {
            autoCompleteSearch.setText(email);
            autoCompleteSearch.hideDropDown();
			applied = true;
		} else {
			applied = false;
		}
		return applied;
	}

	/**
	 * Asks the dialog window to show the soft keyboard when it gains focus. createInputDialog
	 * calls it before show().
	 */
	public static void setSoftInputVisible(AlertDialog dialog) {
		final Window alertWindow = dialog.getWindow();
		alertWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Consulta o contact provider do Android apenas de forma simples, a partir
	 * de qualquer Activity
	 * 
	 * @param activity
	 *            Activity onde a consulta será realizada
	 * @param emailUri
	 *            Informações do id de contato a ser consultado
	 * @return O email do contato identificado, vazio caso não localizado
	 */
	public static String getContactEmail(Activity activity, Uri emailUri) {
		// requestPermissionIfNeeded gets request code 30003. While it reports false, the method
		// returns "" without touching the provider.
		final boolean permissionGranted = AppUtils.requestPermissionIfNeeded(
				activity, 30003,
				Manifest.permission.READ_CONTACTS);
		String email = "";
		if (permissionGranted) {
			Cursor cursor = null;
			try {
				Uri currentUri;
				String selection;
				String[] columnsToReturn;
				// From Eclair on, emailUri is queried directly for the Email.ADDRESS column, so it
				// must point at email data. Older releases query the legacy contact-methods table,
				// filtered by the person id that getContactId returns.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
					currentUri = emailUri;
					columnsToReturn = new String[] { 
							ContactsContract.CommonDataKinds.Email.ADDRESS };
					selection = null;
				} else {
					currentUri = Contacts.ContactMethods.CONTENT_EMAIL_URI;
					columnsToReturn = new String[] { "data" };
					String contactId = DialogHelper.getContactId(activity, emailUri);
					selection = "person = " + contactId;
				}

				final String sortOrder = null;
				cursor = activity.getContentResolver().query(currentUri,
						columnsToReturn, selection, null, sortOrder);
				// Only the first row is read, and no rows leave the result empty. Any exception,
				// including a failed query, is logged and also yields "".
				if (cursor.moveToFirst()) {
					email = cursor.getString(0);
				}
			} catch (Exception e) {
				AppUtils.logException(e);
			} finally {
				// cursor stays null if the query itself threw, so the close must be guarded.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return email;
	}

	public static String getContactPhone(Activity activity,
			Uri contactUri) {
		// Same flow as getContactEmail, but the permission request carries code 30005.
		final boolean permissionGranted = AppUtils.requestPermissionIfNeeded(
				activity, 30005,
				Manifest.permission.READ_CONTACTS);
		String number = "";
		if (permissionGranted) {
			Cursor cursor = null;
			try {
				Uri currentUri;
				String selection;
				String sortOrder;
				String[] columnsToReturn;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
					currentUri = contactUri;
					columnsToReturn = new String[] {
							ContactsContract.CommonDataKinds.Phone.NUMBER
					};
					selection = null;
					sortOrder = null;
				} else {
					// The legacy path reads the "phones" sub-path of the contact Uri and filters
					// it by the person id from getContactId.
					currentUri = Uri.withAppendedPath(contactUri, "phones");
					columnsToReturn = new String[] { "number" };
					String contactId = DialogHelper.getContactId(activity, contactUri);
					selection = "person = " + contactId;
					// Get the primary phone number
					sortOrder = "isprimary DESC";
				}

				cursor = activity.getContentResolver().query(currentUri,
						columnsToReturn, selection, null, sortOrder);

				// Taking only the first row makes the descending sort above decide which number
				// wins on legacy releases.
				if (cursor.moveToFirst()) {
					number = cursor.getString(0);
				}
			} catch (Exception e) {
				AppUtils.logException(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return number;
	}

	/**
	 * Captures the field, callback and request code when the dialog is built. The text is read at
	 * click time, so edits made while the dialog was open are included. The callback is called
	 * without a null check, so every factory needs a non-null one.
	 */
	private static class OkListener implements DialogInterface.OnClickListener {

		private final EditText inputField;

		private final DialogCallback callback;

		private final int requestCode;

		public OkListener(EditText textField, DialogCallback confCallback,
				int aRequestCode) {
			inputField = textField;
			callback = confCallback;
			requestCode = aRequestCode;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final String text = inputField.getText().toString();
			callback.onOkClicked(requestCode, text);
		}
	}

}
