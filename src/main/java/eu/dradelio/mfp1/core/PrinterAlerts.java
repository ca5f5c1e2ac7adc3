/*
 * Builds the catalogue of printer alerts the app can show, plus a fixed table of ink error rules.
 * getAlerts refills one shared static list on every call, using the printer at the currently
 * selected index in MainActivity. Three checks on that printer shape the list: its availability
 * picks the no_lcd message variants, supportsCommand(10000) picks one of two drawable sets, and
 * its model picks the cartridge-lock image. A null printer takes the else side of each check. Both
 * alerts and rules use the same code, group, kind and subcode key, and rules are reached through
 * the lazily created instance from getInstance.
 */
package eu.dradelio.mfp1.core;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.ui.MainActivity;

import java.util.ArrayList;

public class PrinterAlerts {

	/**
	 * Created on the first getInstance call, and its only state is the rules array, since the
	 * alert list is static.
	 */
	private static PrinterAlerts instance = null;
	/**
	 * Null until the first getAlerts call, after which the same list object is cleared and
	 * refilled rather than replaced.
	 */
	private static ArrayList<Alert> alerts;

	/**
	 * Static nested class with a package-private constructor, so alerts are only created inside
	 * this package, in practice by buildAlerts.
	 */
	public static class Alert {

		// identification
		int code = 0;
		int group = 0;
		int kind = 0;
		int subcode = 0;

		/**
		 * Stored and exposed as given. In the table, memory-full, paper-jam, scanner and printer
		 * error entries are true, while ink and paper-warning entries are false.
		 */
		boolean dismissable = false;
		// string and drawable resources
		int titleRes = 0;
		int messageRes = 0;
		/**
		 * In every entry buildAlerts adds, exactly one of iconRes and secondaryIconRes is a real
		 * drawable and the other is 0, so callers must check for 0 before using either.
		 */
		int iconRes = 0;
		int secondaryIconRes = 0;

		Alert(int aCode, int aGroup, int aKind, int aSubcode, boolean aDismissable,
				int aTitleRes, int aMessageRes, int anIconRes, int aSecondaryIconRes) {
			// All assignments happen in init, so the constructor itself holds no logic.
			init(aCode, aGroup, aKind, aSubcode, aDismissable, aTitleRes, aMessageRes, anIconRes, aSecondaryIconRes);
		}

		private void init(int aCode, int aGroup, int aKind, int aSubcode, boolean aDismissable,
				int aTitleRes, int aMessageRes, int anIconRes, int aSecondaryIconRes) {
			code = aCode;
			group = aGroup;
			kind = aKind;
			subcode = aSubcode;
			dismissable = aDismissable;
			titleRes = aTitleRes;
			messageRes = aMessageRes;
			iconRes = anIconRes;
			secondaryIconRes = aSecondaryIconRes;
		}

		/**
		 * Keeps only the low four bits of code, so 0x21 yields 0x1.
		 */
		public int getCodeLow() {
			return code & 0x0000000F;
		}

		/**
		 * Keeps bits 4 to 7 without shifting them down, so 0x21 yields 0x20, not 0x2.
		 */
		public int getCodeHigh() {
			return code & 0x000000F0;
		}

		public int getGroup() {
			return group;
		}

		public int getKind() {
			return kind;
		}

		public int getSubcode() {
			return subcode;
		}

		public boolean isDismissable() {
			return dismissable;
		}

		public int getTitleRes() {
			return titleRes;
		}

		public int getMessageRes() {
			return messageRes;
		}

		public int getIconRes() {
			return iconRes;
		}

		public int getSecondaryIconRes() {
			return secondaryIconRes;
		}

	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards, which keeps
	 * a single rules array.
	 */
	public static PrinterAlerts getInstance() {
		if (instance == null) {
			instance = new PrinterAlerts();
		}
		return instance;
	}

	/**
	 * Rebuilds on every call and returns the shared list, so a list a caller got earlier is
	 * cleared and refilled by the next call.
	 */
	public static ArrayList<Alert> getAlerts() {
		buildAlerts();
		return alerts;
	}

	/**
	 * Entries are appended in a fixed order. Which entries appear, and with which messages and
	 * images, depends only on the printer's availability, its supportsCommand(10000) result and
	 * its model.
	 */
	private static void buildAlerts() {
		// May be null. Every printer check below tests for null first, so a null printer gets the
		// LCD messages, the second image set and the 55plus cartridge-lock image.
		MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());

		// Reuses the existing list so references handed out before stay the same object.
		if (alerts == null)
			alerts = new ArrayList<Alert>();
		else
			alerts.clear();

		// ink door open alert
		alerts.add(new Alert(0x21, 0x0A, 1, 1, false, R.string.printer_alert_inkdoor_open_title,
				R.string.printer_alert_inkdoor_open_message, 0, R.drawable.error_ink_door_open));

		// ink error alerts
		alerts.add(new Alert(0x21, 0x8, 0x51, 0x0E, false, R.string.printer_alert_bkInk_error_title,
				R.string.printer_alert_bkInk_error_message, 0, R.drawable.error_black_ink_empty));
		// Kind 0x51, 0x50 and 0x52 go with the black, colour and both-ink resources. The rules
		// table uses the same kinds.
		alerts.add(new Alert(0x21, 0x8, 0x50, 0x0E, false, R.string.printer_alert_clInk_error_title,
				R.string.printer_alert_clInk_error_message, 0, R.drawable.error_color_ink_empty));
		alerts.add(new Alert(0x21, 0x8, 0x52, 0x0E, false, R.string.printer_alert_Ink_error_title,
				R.string.printer_alert_Ink_error_message, 0, R.drawable.error_both_ink_empty));

		// missing cartridge alert
		alerts.add(new Alert(0x21, 0x8, 0x52, 0x03, false, R.string.printer_alert_Ink_missing_title,
				R.string.printer_alert_Ink_missing_message, 0, R.drawable.error_both_ink_missing));

		// Kind 0x80 has no single-colour variant and always reuses the both-ink error texts and
		// image.
		alerts.add(new Alert(0x21, 0x8, 0x80, 0x0B, false, R.string.printer_alert_Ink_error_title,
				R.string.printer_alert_Ink_error_message, 0, R.drawable.error_both_ink_empty));

		alerts.add(new Alert(0x21, 0x8, 0x51, 0x59, false, R.string.printer_alert_bkInk_error_title,
				R.string.printer_alert_bkInk_error_message, 0, R.drawable.error_black_ink_empty));
		alerts.add(new Alert(0x21, 0x8, 0x50, 0x59, false, R.string.printer_alert_clInk_error_title,
				R.string.printer_alert_clInk_error_message, 0, R.drawable.error_color_ink_empty));
		alerts.add(new Alert(0x21, 0x8, 0x52, 0x59, false, R.string.printer_alert_Ink_error_title,
				R.string.printer_alert_Ink_error_message, 0, R.drawable.error_both_ink_empty));
		alerts.add(new Alert(0x21, 0x08, 0x80, 0x0C, false, R.string.printer_alert_Ink_error_title,
				R.string.printer_alert_Ink_error_message, 0, R.drawable.error_both_ink_empty));

		// empty ink alerts
		alerts.add(new Alert(0x21, 0x8, 0x51, 0x05, false, R.string.printer_alert_black_ink_empty_title,
				R.string.printer_alert_black_ink_empty_message, 0, R.drawable.error_black_ink_empty));
		alerts.add(new Alert(0x21, 0x8, 0x50, 0x05, false, R.string.printer_alert_color_ink_empty_title,
				R.string.printer_alert_color_ink_empty_message, 0, R.drawable.error_color_ink_empty));
		alerts.add(new Alert(0x21, 0x8, 0x52, 0x05, false, R.string.printer_alert_both_ink_empty_title,
				R.string.printer_alert_both_ink_empty_message, 0, R.drawable.error_both_ink_empty));

		// print warnings
		alerts.add(new Alert(0x21, 0x08, 0x50, 0x60, false, R.string.printer_alert_print_warning_title,
				R.string.printer_alert_print_warning_message, R.drawable.er_refertolcd, 0));
		alerts.add(new Alert(0x21, 0x08, 0x50, 0x61, false, R.string.printer_alert_print_warning_title,
				R.string.printer_alert_print_warning_message, R.drawable.er_refertolcd, 0));

		// the no_lcd variants are used when the printer is not available
		if ((printer != null) && (!printer.isAvailable())) {
			// This branch adds three entries, while the other branch adds six, including both
			// paper warnings and the alignment entry. Code that indexes into the list must not
			// assume a fixed length.
			alerts.add(new Alert(0x21, 0x1, 0x1, 0x1F, false, R.string.printer_alert_short_paper_title,
					R.string.printer_alert_short_paper_message_no_lcd, R.drawable.er_shortpaper4eco, 0));
			// Memory full uses the same key here and in the other branch, and only its message and
			// image change with availability.
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x07, true, R.string.printer_alert_memoryfull_title,
					R.string.printer_alert_memoryfull_message_no_lcd, R.drawable.er_presspower, 0));
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x5A, true, R.string.printer_alert_memoryfull_title,
					R.string.printer_alert_memoryfull_r_message_no_lcd, R.drawable.er_presspower, 0));
		} else {
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x07, true, R.string.printer_alert_memoryfull_title,
					R.string.printer_alert_memoryfull_message, R.drawable.er_memory_full, 0));
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x5A, true, R.string.printer_alert_memoryfull_title,
					R.string.printer_alert_memoryfull_message, R.drawable.er_memory_full, 0));

			// paper warnings
			alerts.add(new Alert(0x21, 0xB, 0x1, 0x62, false, R.string.printer_alert_paper_warning_title,
					R.string.printer_alert_paper_warning_size_message, R.drawable.er_refertolcd, 0));
			// Shares group 0xB and subcode 0x62 with the previous entry, and only kind (1 or 2)
			// tells the size message from the type message.
			alerts.add(new Alert(0x21, 0xB, 0x2, 0x62, false, R.string.printer_alert_paper_warning_title,
					R.string.printer_alert_paper_warning_type_message, R.drawable.er_refertolcd, 0));
			alerts.add(new Alert(0x21, 0x1, 0x1, 0x1F, false, R.string.printer_alert_short_paper_title,
					R.string.printer_alert_short_paper_message, R.drawable.er_shortpaper, 0));
			// Alignment is only present when the printer is available or null.
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x15, false, R.string.printer_alert_alignment_process_title,
					R.string.printer_alert_alignment_process_message, R.drawable.er_refertolcd, 0));
		}
		// choose between the verite55 and verite65 images
		if ((printer != null) && (printer.supportsCommand(10000))) {
			// cartridge paper jam alerts
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x3D, true, R.string.printer_alert_cartridge_paper_jam_title,
					R.string.printer_alert_cartridge_paper_jam_message, 0, R.drawable.error_paper_jam_acout_verite55));
			// Uses the paper jam title with the cartridge paper jam message and image, so two
			// subcodes (0x3D and 0x54) show the same body.
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x54, true, R.string.printer_alert_paper_jam_title,
					R.string.printer_alert_cartridge_paper_jam_message, 0, R.drawable.error_paper_jam_acout_verite55));
			// scanner error
			alerts.add(new Alert(0x21, 0xD, 0x1, 0x42, true, R.string.printer_alert_scanner_error_title,
					R.string.printer_alert_scanner_error_message, 0, R.drawable.error_printer_verite55));
			// printer errors
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x58, true, R.string.printer_alert_printer_error_title,
					R.string.printer_alert_printer_error_message, 0, R.drawable.error_printer_verite55));
			// Subcodes 0x58 and 0x1A produce identical printer error alerts apart from the key.
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x1A, true, R.string.printer_alert_printer_error_title,
					R.string.printer_alert_printer_error_message, 0, R.drawable.error_printer_verite55));

			// Like the availability check above, this selects the no_lcd texts. Only the messages
			// differ, and the images stay the same in both cases.
			if ((printer != null) && (!printer.isAvailable())) {
				// Subcode 0x05 also appears for empty ink, so only the full key, here group 0x1,
				// separates insert-paper from ink-empty.
				alerts.add(new Alert(0x21, 0x1, 0x1, 0x05, false, R.string.printer_alert_insert_paper_title,
						R.string.printer_alert_insert_paper_message_no_lcd, 0, R.drawable.error_insert_paper_verite55));
				alerts.add(new Alert(0x21, 0x3, 0x0, 0x08, true, R.string.printer_alert_paper_jam_title,
						R.string.printer_alert_paper_jam_message_no_lcd, 0, R.drawable.error_paper_jam_verite55));
			} else {
				alerts.add(new Alert(0x21, 0x1, 0x1, 0x05, false, R.string.printer_alert_insert_paper_title,
						R.string.printer_alert_insert_paper_message, 0, R.drawable.error_insert_paper_verite55));
				alerts.add(new Alert(0x21, 0x3, 0x0, 0x08, true, R.string.printer_alert_paper_jam_title,
						R.string.printer_alert_paper_jam_message, 0, R.drawable.error_paper_jam_verite55));
			}

		} else {
			// cartridge paper jam alerts
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x3D, true, R.string.printer_alert_cartridge_paper_jam_title,
					R.string.printer_alert_cartridge_paper_jam_message, 0, R.drawable.error_paper_jam_acout_verite65));
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x54, true, R.string.printer_alert_paper_jam_title,
					R.string.printer_alert_cartridge_paper_jam_message, 0, R.drawable.error_paper_jam_acout_verite65));
			// scanner error
			alerts.add(new Alert(0x21, 0xD, 0x1, 0x42, true, R.string.printer_alert_scanner_error_title,
					R.string.printer_alert_scanner_error_message, 0, R.drawable.error_printer_verite65));
			// printer errors
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x58, true, R.string.printer_alert_printer_error_title,
					R.string.printer_alert_printer_error_message, 0, R.drawable.error_printer_verite65));
			alerts.add(new Alert(0x21, 0x3, 0x1, 0x1A, true, R.string.printer_alert_printer_error_title,
					R.string.printer_alert_printer_error_message, 0, R.drawable.error_printer_verite65));

			// This side of the image-set branch adds four entries per case instead of two. It
			// includes print size and the duplex jam, which the other side lacks, so its total is
			// nine against seven.
			if ((printer != null) && (!printer.isAvailable())) {
				// print size info
				alerts.add(new Alert(0x21, 0x4, 0x1, 0x1F, false, R.string.printer_alert_print_size_title,
						R.string.printer_alert_print_size_message_no_lcd, R.drawable.er65_papersize_nolcd, 0));

				// Subcode 0x1F is shared with the short-paper entry; the group (0x1 versus 0x4 for
				// print size) keeps them apart.
				alerts.add(new Alert(0x21, 0x1, 0x1, 0x05, false, R.string.printer_alert_insert_paper_title,
						R.string.printer_alert_insert_paper_message_no_lcd, 0, R.drawable.error_insert_paper_verite65));
				alerts.add(new Alert(0x21, 0x3, 0x0, 0x08, true, R.string.printer_alert_paper_jam_title,
						R.string.printer_alert_paper_jam_message_no_lcd, 0, R.drawable.error_paper_jam_verite65));
				// Shares subcode 0x08 with the jam above, differing in group (0x4 versus 0x3) and
				// kind (2 versus 0), and always uses the duplex image.
				alerts.add(new Alert(0x21, 0x4, 0x2, 0x08, true, R.string.printer_alert_paper_jam_title,
						R.string.printer_alert_paper_jam_message_no_lcd, 0, R.drawable.error_paper_jam_duplex));
			} else {

				// print size info
				alerts.add(new Alert(0x21, 0x4, 0x1, 0x1F, false, R.string.printer_alert_print_size_title,
						R.string.printer_alert_print_size_message, R.drawable.er_refertolcd, 0));

				alerts.add(new Alert(0x21, 0x1, 0x1, 0x05, false, R.string.printer_alert_insert_paper_title,
						R.string.printer_alert_insert_paper_message, 0, R.drawable.error_insert_paper_verite65));
				alerts.add(new Alert(0x21, 0x3, 0x0, 0x08, true, R.string.printer_alert_paper_jam_title,
						R.string.printer_alert_paper_jam_message, 0, R.drawable.error_paper_jam_verite65));
				alerts.add(new Alert(0x21, 0x4, 0x2, 0x08, true, R.string.printer_alert_paper_jam_title,
						R.string.printer_alert_paper_jam_message, 0, R.drawable.error_paper_jam_duplex));
			}
		}

		// cartridge lock alert, image depends on the printer model
		if ((printer != null) && ((printer.getModel() == 0)
				|| (printer.getModel() == 100))) {
			// Model 0 or 100 gets this image. Every other model, and a null printer, gets the
			// 55plus one, so exactly one cartridge-lock entry is appended last.
			alerts.add(new Alert(0x21, 0x0A, 0x3, 0x1, false, R.string.printer_alert_cartridgelock_error_title,
					R.string.printer_alert_cartridgelock_error_message, 0, R.drawable.error_cartridge_lock));
		} else {
			alerts.add(new Alert(0x21, 0x0A, 0x3, 0x1, false, R.string.printer_alert_cartridgelock_error_title,
					R.string.printer_alert_cartridgelock_error_message, 0, R.drawable.error_cartridge_lock_55plus));
		}

	}

	///////////////////////////////////////////////////////////////////////////////////////////
	public class ErrorRule {

		// identification
		int code = 0;
		int group = 0;
		int kind = 0;
		int subcode = 0;
		/**
		 * Within each three-row set of the table, kinds 0x51, 0x50 and 0x52 get levels 1, 2 and 3,
		 * with one exception noted at the table.
		 */
		int level = 0;
		/**
		 * Defaults to true, but the constructor always overwrites it.
		 */
		boolean dismissable = true;

		/**
		 * ErrorRule is a non-static inner class, so every instance needs an enclosing
		 * PrinterAlerts object, which is why rules is an instance field.
		 */
		ErrorRule(int aCode, int aGroup, int aKind, int aSubcode, int aLevel, boolean aDismissable) {
			code = aCode;
			group = aGroup;
			kind = aKind;
			subcode = aSubcode;
			level = aLevel;
			dismissable = aDismissable;
		}

		/**
		 * Same masking as in Alert: 0x21 gives 0x1.
		 */
		public int getCodeLow() {
			return code & 0x0000000F;
		}

		/**
		 * Returns the high bits in place: 0x21 gives 0x20.
		 */
		public int getCodeHigh() {
			return code & 0x000000F0;
		}

		public int getGroup() {
			return group;
		}

		public int getKind() {
			return kind;
		}

		public int getSubcode() {
			return subcode;
		}

		/**
		 * Returned as stored; nothing in this class compares or combines levels.
		 */
		public int getLevel() {
			return level;
		}

		public boolean isDismissable() {
			return dismissable;
		}

	}

	/**
	 * Subcode 0x04 uses levels 0x04, 0x08 and 0x0C, which are 1, 2 and 3 shifted left by two.
	 * Subcode 0x05, and subcode 0x03 with kind 0x52, are the only non-dismissable rules, matching
	 * the empty-ink and missing-cartridge alerts, which are also non-dismissable.
	 */
	ErrorRule[] rules = {
			new ErrorRule(0x21, 0x8, 0x51, 0x57, 0x01, true),
			new ErrorRule(0x21, 0x8, 0x50, 0x57, 0x02, true),
			new ErrorRule(0x21, 0x8, 0x52, 0x57, 0x03, true),

			new ErrorRule(0x21, 0x8, 0x51, 0x56, 0x01, true),
			new ErrorRule(0x21, 0x8, 0x50, 0x56, 0x02, true),
			new ErrorRule(0x21, 0x8, 0x52, 0x56, 0x03, true),

			new ErrorRule(0x21, 0x8, 0x51, 0x55, 0x01, true),
			new ErrorRule(0x21, 0x8, 0x50, 0x55, 0x02, true),
			new ErrorRule(0x21, 0x8, 0x52, 0x55, 0x03, true),

			new ErrorRule(0x21, 0x8, 0x51, 0x03, 0x01, true),
			new ErrorRule(0x21, 0x8, 0x50, 0x03, 0x02, true),
			new ErrorRule(0x21, 0x8, 0x52, 0x03, 0x03, false),

			new ErrorRule(0x21, 0x8, 0x51, 0x05, 0x01, false),
			new ErrorRule(0x21, 0x8, 0x50, 0x05, 0x02, false),
			new ErrorRule(0x21, 0x8, 0x52, 0x05, 0x03, false),

			new ErrorRule(0x21, 0x8, 0x51, 0x04, 0x04, true),
			new ErrorRule(0x21, 0x8, 0x50, 0x04, 0x08, true),
			new ErrorRule(0x21, 0x8, 0x52, 0x04, 0x0C, true),

	};

	/**
	 * Returns the array itself, so a caller that writes into it changes the rules of this
	 * instance.
	 */
	public ErrorRule[] getRules() {
		return rules;
	}

}
