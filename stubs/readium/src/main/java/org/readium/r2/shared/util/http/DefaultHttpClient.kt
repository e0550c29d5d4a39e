// Stand-in for the Readium kotlin toolkit (not served by any registry here): only the members this app calls.
package org.readium.r2.shared.util.http

/** The app only hands it on to the retriever and the parser; local files need no HTTP. */
class DefaultHttpClient
