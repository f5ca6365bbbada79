package com.nokia.ngpt.app.controller.notification;

/**
 * What was done, as told in a notification.
 */
public enum NotificationActionTypes {
	Create, Update, Delete, Download, Download_Delta_Report, Generate_Delta_Report, Generate_Report,
	Generate_Wizard_Report, Import_Report
}
