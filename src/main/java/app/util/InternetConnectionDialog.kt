package app.util

/** The dialog shown when an ad finds no connection. */
typealias InternetConnectionDialog = NoConnectionDialogPresenter
