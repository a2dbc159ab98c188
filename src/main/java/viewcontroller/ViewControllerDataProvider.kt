/*
 * Supplies the shared screen state that RequestBuilder, ActionHandler and FormValidator read
 * through their delegating properties. request is the only writable member, so it is the one value
 * these helpers can replace for each other.
 */
package viewcontroller

import android.view.View
import app.api.ApiManager
import app.api.ApiRequest
import app.navigation.FormController
import app.navigation.ScreenNavigator
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.MainActivity as MainActivity2
import com.gardafen.members.sdk.data.Screen

interface ViewControllerDataProvider {
    val viewController: FormController

    val screenData: Screen

    var request: ApiRequest?

    val response: ApiManager?

    val fieldViews: LinkedHashMap<String, View>

    val selectedData: HashMap<String, Any>

    val activity: MainActivity

    val appContext: MainActivity2

    val navigator: ScreenNavigator
}
