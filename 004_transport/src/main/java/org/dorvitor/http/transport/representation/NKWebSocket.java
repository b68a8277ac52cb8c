package org.dorvitor.http.transport.representation;

import java.net.URI;
import java.util.UUID;

import org.eclipse.jetty.websocket.WebSocket;
import org.dorvitor.http.transport.HTTPRequestEndpoint;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * Implements the Jetty WebSocket interface.
 * All messages from the client are passed through the associated transport endpoint.
 * The state of an active connection is maintained and a socket identifier used
 * to reference a connected WebSocket.
 */
public class NKWebSocket implements WebSocket
   {
   private String mResourceIdentifier;
   private WebSocket.Outbound mOutbound;
   private String mSocketID;
   private HTTPRequestEndpoint mTransport;
   
   public NKWebSocket(String aURL)
      {
      URI u = URI.create(aURL);
      mResourceIdentifier = "ws:"+u.getPath();
      }

   @Override
   public void onConnect(Outbound aOutbound)
      {
      // capture connection
      mOutbound = aOutbound;
      try
         {
         // mTransport must be set through setTransport before any callback runs, otherwise a
         // NullPointerException is caught and only printed.
         INKFRequestContext context = mTransport.getTransportContext();
         INKFRequest req = context.createRequest(mResourceIdentifier);
         req.setVerb(16);
         req.addPrimaryArgument(mOutbound);
         req.setRepresentationClass(String.class);
         // returns the socket id
         String id = (String)context.issueRequest(req);
         // fall back to a generated id if none was returned
         if(id == null)
            {
            id = UUID.randomUUID().toString();
            }
         // If the request throws, mSocketID stays null and the connection is closed.
         mSocketID = id;
         }
      catch (Exception e)
         {
         e.printStackTrace();
         mOutbound.disconnect();
         }
      }

   @Override
   public void onDisconnect()
      {
      try
         {
         INKFRequestContext context = mTransport.getTransportContext();
         INKFRequest req = context.createRequest(mResourceIdentifier);
         // Uses the id obtained in onConnect so the endpoint can match the disconnect to that
         // connection.
         req.addArgument("socketid", mSocketID);
         req.setVerb(8);
         context.issueRequest(req);
         mTransport.WSDisconnect();
         }
      catch (Exception e)
         {
         e.printStackTrace();
         }
      }

   /**
    * Fragments and binary messages are ignored, so only text messages reach the endpoint.
    */
   @Override
   public void onFragment(boolean aMore, byte aOpcode, byte[] aData, int aOffset, int aLength)
      {
      
      }

   @Override
   public void onMessage(final byte aFrame, final String aData)
      {
      try
         {
         INKFRequestContext context = mTransport.getTransportContext();
         INKFRequest req = context.createRequest(mResourceIdentifier);
         req.addArgument("socketid", mSocketID);
         req.setVerb(2);
         req.addPrimaryArgument(aData);
         context.issueRequest(req);
         }
      catch (Exception e)
         {
         e.printStackTrace();
         }
      }

   @Override
   public void onMessage(byte aFrame, byte[] aData, int aOffset, int aLength)
      {
      
      }

   public void setTransport(HTTPRequestEndpoint aTransport)
      {
      mTransport = aTransport;
      }

   public Outbound getOutbound()
      {
      return mOutbound;
      }
   }
