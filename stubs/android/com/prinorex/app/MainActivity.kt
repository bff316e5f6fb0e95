// Stand-in for the host app's launch activity (login, targets, membership live there and are not
// rebuilt): it only gives the service's notification something to open.
package com.prinorex.app

import android.app.Activity

class MainActivity : Activity()
