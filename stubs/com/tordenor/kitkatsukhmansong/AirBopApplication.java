// Stand-in for the push-messaging SDK's Application base class: no push service is reached.
package com.tordenor.kitkatsukhmansong;

import android.app.Application;

public class AirBopApplication extends Application {
}
