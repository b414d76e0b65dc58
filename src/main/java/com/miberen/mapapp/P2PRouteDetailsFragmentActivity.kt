package com.miberen.mapapp
// TEMPORARY (wt-r only, not merged)
class P2PRouteDetailsFragmentActivity : androidx.appcompat.app.AppCompatActivity()
