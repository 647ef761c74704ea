// Stand-in for libGDX's Android backend (the real one needs a GL device and Android natives):
// the configuration handed to AndroidApplication.initializeForView. The stand-in has no settings.
package com.badlogic.gdx.backends.android

class AndroidApplicationConfiguration
