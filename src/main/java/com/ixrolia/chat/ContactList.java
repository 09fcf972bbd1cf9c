/*
 * Keeps peers in a Vector whose order is the display order, and copies each peer's position into
 * its index field so callers can address contacts by index. Insert and remove shift the index of
 * later peers to keep both equal. With sortByStatus on, peers with a non-zero status come first
 * and status-0 peers after, each group ordered by case-insensitive display name.
 */
package com.ixrolia.chat;

import java.util.Vector;

import unnamed.Peer;

public class ContactList {
 public Vector contacts=new Vector();
 public boolean sortByStatus=true;

 /**
  * Raises every later peer's index by one, so index still equals vector position.
  */
 private int insertContact(Peer p,int index) {
  p.index=index;
  contacts.insertElementAt(p,index);
  for(int j=index+1;j<contacts.size();j++) {
   Peer q=(Peer)contacts.elementAt(j);
   q.index++;
  }
  return p.index;
 }
 public final int addContact(Peer peer) {
  // insert the peer into the contacts
  int i=0;
  if(sortByStatus) {
      // Example with [Ann(2), Bob(0), Dan(0)]: adding Cal with status 0 skips Ann, passes Bob
      // because "bob" sorts before "cal", and is inserted at 2, which moves Dan to 3.
      if(peer.status==0) {
          for(i=0;i<contacts.size();i++) {
              Peer p=(Peer)contacts.elementAt(i);
              if(p.status==0) {
                  if(p.displayName.toLowerCase().compareTo(peer.displayName.toLowerCase())>=0) {
                   return insertContact(peer,i);
                  }
              }
          }
          if(i==contacts.size()) {
           peer.index=i;
           contacts.addElement(peer);
           return peer.index;
          }
      } else {
          // A non-zero peer goes before the first status-0 peer or the first name that sorts equal
          // or later, so Eve(1) in that list is inserted at 1.
          for(i=0;i<contacts.size();i++) {
              Peer p=(Peer)contacts.elementAt(i);
              if(p.status==0) {
                  return insertContact(peer,i);
              } else if(p.displayName.toLowerCase().compareTo(peer.displayName.toLowerCase())>=0) {
                  return insertContact(peer,i);
              }
          }
          if(i==contacts.size()) {
           peer.index=i;
           contacts.addElement(peer);
           return peer.index;
          }
      }
  } else {
   for(i=0;i<contacts.size();i++) {
    Peer p=(Peer)contacts.elementAt(i);
    if(p.displayName.toLowerCase().compareTo(peer.displayName.toLowerCase())>=0) {
     return insertContact(peer,i);
    }
   }
   if(i==contacts.size()) {
       peer.index=i;
       contacts.addElement(peer);
       return peer.index;
   }
  }
  return -1;
 }
 public final int removeContact(int index) {
  for(int i=0;i<contacts.size();i++) {
   Peer p=(Peer)contacts.elementAt(i);
   if(p.index==index) {
    contacts.removeElementAt(i);
    for(int j=0;j<contacts.size();j++) {
     Peer q=(Peer)contacts.elementAt(j);
     if(q.index>index) q.index--;
    }
    return index;
   }
  }
  return -1;
 }

 public final Peer getContact(int index) {
  for(int i=0;i<contacts.size();i++) {
   Peer p=(Peer)contacts.elementAt(i);
   if(p.index==index) return p;
  }
  return null;
 }
 public final Peer findContact(String login) {
  for(int i=0;i<contacts.size();i++) {
   Peer p=(Peer)contacts.elementAt(i);
   if(p.login.toLowerCase().equals(login.toLowerCase())) return p;
  }
  return null;
 }
}
