/*
 * Pairs network info with the result sink that receives its transport names.
 */
package connectivity

import channels.ResultSink
import network.NetworkInfo

class ConnectivityReceiver(val connectivity: NetworkInfo, val sink: ResultSink)
