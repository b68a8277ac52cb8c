/*
 * Runs a websocket chat room in which ELIZA answers each chat message. onNew registers a session
 * under a random UUID, replays the stored history to it and responds with the id. onSink
 * broadcasts messages and typing notices, and onDelete removes a session by id. The session map
 * and a history of up to 12 entries are shared across threads.
 */
package org.teldafen.wsdemo;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONObject;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.eliza.ElizaStatic;

public class GroupTherapy extends StandardAccessorImpl {
  ConcurrentHashMap<String, Session> mMap;
  List<JSONObject> mHistory = new CopyOnWriteArrayList<JSONObject>();
  SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public GroupTherapy() {
    super();
    declareThreadSafe();
    mMap = new ConcurrentHashMap<String, Session>();
  }

  public void onSource(INKFRequestContext aContext) throws Exception {
  }

  public void onSink(INKFRequestContext aContext) throws Exception {
    String id = aContext.getThisRequest().getArgumentValue("socketid");
    JSONObject jo = aContext.sourcePrimary(JSONObject.class);
    // The stamp is added before the fields are read, so the broadcast copy carries the server
    // time.
    jo.put("date", getTimeStamp());
    String type = jo.getString("type");
    jo.getString("user"); // required field, value itself is not used
    // getString throws if "message" is absent, even for typing notices.
    String message = jo.getString("message");
    if ("message".equals(type)) {
      String sigmundSays = ElizaStatic.getEliza().processInput(message);
      JSONObject sigjo = new JSONObject();
      sigjo.put("type", "message");
      sigjo.put("date", getTimeStamp());
      sigjo.put("user", "Sigmund");
      sigjo.put("message", sigmundSays);
      // Both the user's message and the reply go into history, so new joiners see them as a pair,
      // in order.
      updateHistory(jo);
      updateHistory(sigjo);
      String m1 = jo.toString();
      String m2 = sigjo.toString();
      // Every open session, including the sender's, receives both messages.
      for (String key : mMap.keySet()) {
        Session wso = mMap.get(key);
        if ( (wso != null) && wso.isOpen()) {
          wso.getRemote().sendString(m1);
          wso.getRemote().sendString(m2);
        }
      }
    } else if ("typing".equals(type)) {
      for (String key : mMap.keySet()) {
        // Typing notices are not sent back to the sender's own socket id.
        if (! key.equals(id)) {
          Session wso = mMap.get(key);
          if ( (wso != null) && wso.isOpen()) {
            wso.getRemote().sendString(jo.toString());
          }
        }
      }
    }
  }

  public void onDelete(INKFRequestContext aContext) throws Exception {
    String id = aContext.getThisRequest().getArgumentValue("socketid");
    Object wso = mMap.remove(id);
    // Responds true only if the id was registered.
    aContext.createResponseFrom(wso != null);
  }

  public void onNew(INKFRequestContext aContext) throws Exception {
    Session wso = aContext.sourcePrimary(Session.class);
    String id = UUID.randomUUID().toString();
    mMap.put(id, wso);
    // send history to new connection
    for (JSONObject jo : mHistory) {
      if (wso.isOpen())
        wso.getRemote().sendString(jo.toString());
    }
    aContext.createResponseFrom(id);
  }

  private synchronized void updateHistory(JSONObject jo) {
    // Synchronized so the size check and the removal happen together; when 12 entries are stored,
    // the oldest is dropped before the new one is added.
    if (mHistory.size() >= 12) mHistory.remove(0);
    mHistory.add(jo);
  }

  /**
   * SimpleDateFormat is not thread-safe, so formatting is synchronized.
   */
  private synchronized String getTimeStamp() {
    return mDateFormat.format(new Date(System.currentTimeMillis()));
  }

}
