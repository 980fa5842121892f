package install

import app.session.SessionConnector

/** What an authentication callback is built from: the session callback it reports to. */
class AuthReplyParams(val callback: SessionConnector.AuthCallback?)
