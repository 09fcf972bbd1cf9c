package com.ixrolia.chat;

import java.util.Vector;

import unnamed.Peer;

public class ContactList {
 public Vector contacts=new Vector();
 public boolean sortByStatus=true;

 private int insertContact(Peer p,int index) {
  p.port=index;
  contacts.insertElementAt(p,index);
  for(int j=index+1;j<contacts.size();j++) {
   Peer q=(Peer)contacts.elementAt(j);
   q.port++;
  }
  return p.port;
 }
 public final int addContact(Peer peer) {
  // insert the peer into the contacts
  int i=0;
  if(sortByStatus) {
      if(peer.flags==0) {
          for(i=0;i<contacts.size();i++) {
              Peer p=(Peer)contacts.elementAt(i);
              if(p.flags==0) {
                  if(p.address.toLowerCase().compareTo(peer.address.toLowerCase())>=0) {
                   return insertContact(peer,i);
                  }
              }
          }
          if(i==contacts.size()) {
           peer.port=i;
           contacts.addElement(peer);
           return peer.port;
          }
      } else {
          for(i=0;i<contacts.size();i++) {
              Peer p=(Peer)contacts.elementAt(i);
              if(p.flags==0) {
                  return insertContact(peer,i);
              } else if(p.address.toLowerCase().compareTo(peer.address.toLowerCase())>=0) {
                  return insertContact(peer,i);
              }
          }
          if(i==contacts.size()) {
           peer.port=i;
           contacts.addElement(peer);
           return peer.port;
          }
      }
  } else {
   for(i=0;i<contacts.size();i++) {
    Peer p=(Peer)contacts.elementAt(i);
    if(p.address.toLowerCase().compareTo(peer.address.toLowerCase())>=0) {
     return insertContact(peer,i);
    }
   }
   if(i==contacts.size()) {
       peer.port=i;
       contacts.addElement(peer);
       return peer.port;
   }
  }
  return -1;
 }
 public final int removeContact(int port) {
  for(int i=0;i<contacts.size();i++) {
   Peer p=(Peer)contacts.elementAt(i);
   if(p.port==port) {
    contacts.removeElementAt(i);
    for(int j=0;j<contacts.size();j++) {
     Peer q=(Peer)contacts.elementAt(j);
     if(q.port>port) q.port--;
    }
    return port;
   }
  }
  return -1;
 }

 public final Peer getContact(int port) {
  for(int i=0;i<contacts.size();i++) {
   Peer p=(Peer)contacts.elementAt(i);
   if(p.port==port) return p;
  }
  return null;
 }
 public final Peer findContact(String address) {
  for(int i=0;i<contacts.size();i++) {
   Peer p=(Peer)contacts.elementAt(i);
   if(p.name.toLowerCase().equals(address.toLowerCase())) return p;
  }
  return null;
 }
}
