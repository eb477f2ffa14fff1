/*
 * Keeps private messages grouped into one MessageRecord per thread and stores each thread as one
 * record in the "im" record store. handleCommand reads command strings that start with "<im",
 * builds menu and dialog markup strings, and passes them to chatArea.parseMenu or fillDialog or
 * queues them on GameCanvas.messages. state tracks the open view: 0 none, 1 thread list, 2 reading
 * a thread, 3 awaiting reply input, 4 choosing a thread to delete. parseMessage adds an incoming
 * message to its thread, saves it, and refreshes whichever list or thread is open. unreadCount and
 * the per-record unread counts are kept in step through adding, reading and deleting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class MessageBoard implements Screen {
   /**
    * MessageRecord objects in insertion order; loadRecords creates this vector even when reading
    * the store fails.
    */
   public Vector messages;
   /**
    * Largest message id seen, whether loaded or received.
    */
   public long maxId;
   /**
    * Starts at 0 and only moves to more negative ids, so it is the lowest negative id seen;
    * replies take the next lower value.
    */
   public long minId;
   /**
    * Total of unread across all records; buildMenu recomputes it from scratch.
    */
   public int unreadCount;
   /**
    * Set by buildReply when a thread is opened and cleared by buildMenu; the reply path appends to
    * it, so a thread must have been opened first.
    */
   public MessageRecord currentConversation;
   public MenuPanel lookThread;
   public MenuPanel threadList;
   public byte state;

   public MessageBoard() {
      this.loadRecords();
   }

   public final void paint(Graphics graphics) {
   }

   public final int handleKey(int keyCode) {
      return 0;
   }

   public final byte processMessages(Vector list) {
      return 0;
   }

   /**
    * Returns false and leaves state unchanged when there are no messages. Any open thread dialog
    * or old list is removed first, so the dialog stack never holds two lists.
    */
   public final boolean openLatest() {
      if(this.lookThread != null) {
         GameCanvas.chatArea.dialogs.removeElement(this.lookThread);
         this.lookThread = null;
      }

      String menu;
      if((menu = this.buildMenu(false)) != null) {
         this.state = 1;
         if(this.threadList != null) {
            GameCanvas.chatArea.dialogs.removeElement(this.threadList);
         }

         this.threadList = GameCanvas.chatArea.parseMenu(menu, true);
         this.threadList.backColor = -2;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns 1 when the command was one of the "<im" forms it knows, otherwise 0 so that the
    * caller can try other handlers.
    */
   public final byte handleCommand(String command) {
      int index;
      if(command.startsWith("<imshow")) {
         GameCanvas.chatArea.privateChat = this.openLatest();
         if(!GameCanvas.chatArea.privateChat) {
            GameCanvas.chatArea.showToast("<smg>{@22}目前您没有收到任何私聊信息。", '9');
         }

         return 1;
      } else if(command.startsWith("<imold")) {
         return this.parseMessage(command, false);
      } else {
         if(command.startsWith("<imAcc ")) {
            // "<imAcc " is 7 characters, so the thread id runs from 7 to the next space and the
            // option follows it: "<imAcc 77 look" gives thread "77" and option "look". With no
            // space there is no option, and the view closes.
            if((index = command.indexOf(" ", 7)) < 0) {
               this.state = 0;
               GameCanvas.chatArea.privateChat = false;
               return 1;
            }

            if(command.startsWith("look", index + 1)) {
               this.lookThread = new MenuPanel(6);
               this.lookThread.backColor = -2;
               this.state = 2;
               // buildReply also marks the thread read and makes it currentConversation, which a
               // later reply needs.
               command = this.buildReply(command.substring(7, index));
               GameCanvas.chatArea.fillDialog(this.lookThread, command);
               GameCanvas.chatArea.dialogs.addElement(this.lookThread);
            } else if(command.startsWith("info", index + 1)) {
               // Forwards the command without its first character, behind a fixed prefix; photo
               // and fnd do the same.
               GameCanvas.enqueueMessage("~\u0016xx" + command.substring(1));
            } else if(command.startsWith("photo", index + 1)) {
               GameCanvas.enqueueMessage("~\u0016xx" + command.substring(1));
            } else if(command.startsWith("fnd", index + 1)) {
               GameCanvas.enqueueMessage("~\u0016xx" + command.substring(1));
               this.state = 0;
            } else if(command.startsWith("friend", index + 1)) {
               // While roomState is 2 the friend list is refused with a notice.
               if(GameCanvas.chatArea.roomState == 2) {
                  GameCanvas.messages.addElement("<pmg>你在游戏中，暂时不能使用这个功能");
               } else {
                  GameCanvas.enqueueMessage("\u001cflist");
               }

               GameCanvas.chatArea.privateChat = false;
               this.state = 0;
            } else if(command.startsWith("dsel", index + 1)) {
               this.state = 4;
               if(this.threadList != null) {
                  GameCanvas.chatArea.dialogs.removeElement(this.threadList);
               }

               String menu = this.buildMenu(true);
               this.threadList = GameCanvas.chatArea.parseMenu(menu, true);
               this.threadList.backColor = -2;
            } else if(command.startsWith("dall", index + 1)) {
               // The answer returns as "<imSure" followed by '1' or '0'.
               GameCanvas.messages.addElement("<pmg(x:\u001b<imSure)(g:X)(c:[1]确定|[0]取消)>你确实要删除\u001b1全部\u001b9的信息吗？");
            }

            return 1;
         } else if(command.startsWith("<imSure")) {
            // 49 is '1': confirmed, so the whole store and list are dropped; any other character
            // returns to the thread list.
            if(command.charAt(7) == 49) {
               deleteStore(null);
               this.messages.removeAllElements();
               GameCanvas.chatArea.privateChat = false;
               GameCanvas.messages.addElement("<pmg(g:X)>您已经删除了全部的消息。");
               this.state = 0;
               this.unreadCount = 0;
            } else {
               this.openLatest();
            }

            return 1;
         } else if(command.startsWith("<imDel ")) {
            // 63 is '?', which ends the delete menu's return option. Otherwise the thread id lies
            // between index 7 and the last space, so "<imDel 77 1" gives "77".
            if(command.charAt(command.length() - 1) != 63) {
               String threadId = command.substring(7, command.lastIndexOf(32));

               for(int i = 0; i < this.messages.size(); ++i) {
                  MessageRecord record = (MessageRecord)this.messages.elementAt(i);
                  if(threadId.equals(record.threadId)) {
                     // Unread is subtracted before removal so the total stays matched.
                     this.unreadCount -= record.unread;
                     deleteStore(record);
                     this.messages.removeElement(record);
                     if(this.messages.size() > 0) {
                        // Queues a fresh delete menu while threads remain, so several threads can
                        // be deleted one after another.
                        GameCanvas.messages.addElement(this.buildMenu(true));
                     } else {
                        GameCanvas.chatArea.privateChat = false;
                        GameCanvas.messages.addElement("<pmg(g:X)>您已经删除了全部的消息。");
                     }
                     break;
                  }
               }

               return 1;
            } else {
               this.openLatest();
               return 1;
            }
         } else if(command.startsWith("<imMsg ")) {
            // 48 is '0', the back choice. Otherwise the 7-character prefix and the final option
            // character are cut off to get the thread id, and an input prompt is queued whose
            // answer comes back as "<im <id> say <text>".
            if(command.charAt(command.length() - 1) == 48) {
               this.openLatest();
            } else {
               command = command.substring(7, command.length() - 1);
               command = "<input(@)(64)(x:\u001b<im " + command + " say )>你要说什么？(空输入返回)";
               GameCanvas.messages.addElement(command);
               this.state = 3;
            }

            return 1;
         } else if(command.startsWith("<im ")) {
            if((index = command.indexOf(" say ")) > 0) {
               String[] entry;
               // True only when text follows " say "; an empty input skips sending and just
               // reopens the thread dialog below.
               if(index < command.length() - 5) {
                  // The reply is queued for sending and stored locally as read ("0") under a new
                  // id below every earlier negative id.
                  GameCanvas.pendingMessages.addElement("\u0016xx" + command.substring(1));
                  entry = new String[3];
                  // Own replies get decreasing negative ids
                  --this.minId;
                  entry[0] = String.valueOf(this.minId);
                  entry[1] = "你回复道：" + command.substring(index + 5);
                  entry[2] = "0";
                  this.currentConversation.entries.addElement(entry);
                  this.saveRecord(this.currentConversation);
                  command = "<msg>" + entry[1];
                  GameCanvas.chatArea.fillDialog(this.lookThread, command);
                  this.state = 2;
               }

               if(this.lookThread != null) {
                  // Adds the thread dialog back if the input prompt removed it, without adding a
                  // second copy.
                  if(!GameCanvas.chatArea.dialogs.contains(this.lookThread)) {
                     GameCanvas.chatArea.dialogs.addElement(this.lookThread);
                  }

                  this.state = 2;
               }
            }

            return 1;
         } else {
            return 0;
         }
      }
   }

   public final byte parseMessage(String message, boolean read) {
      // Fields: 1 id, 2 thread id, 3 nickname, 4 extra, 5 text, 6 unread flag
      String[] fields = new String[7];
      int start = message.indexOf("(im:");
      int end = message.indexOf("\u001d", start);
      fields[1] = message.substring(start + 4, end);
      start = end + 1;
      end = message.indexOf("\u001d", start);
      fields[2] = message.substring(start, end);
      start = end + 1;
      end = message.indexOf("\u001d", start);
      fields[3] = message.substring(start, end);
      start = end + 1;
      end = message.indexOf(")", start);
      fields[4] = message.substring(start, end);
      end = message.indexOf(">", end + 1);
      fields[5] = message.substring(end + 1);
      // A message for the thread being read is stored as already read. When read is true, as for
      // "<imold", it is always stored as read and never shown.
      boolean showNow = this.state == 2 && fields[2].equals(this.currentConversation.threadId);
      fields[6] = showNow?"0":"1";
      if(read) {
         showNow = false;
         fields[6] = "0";
      }

      MessageRecord record;
      // addMessage returns null for an id already in the thread, so duplicates are neither saved
      // nor counted.
      if((record = this.addMessage(fields)) != null) {
         this.saveRecord(record);
      }

      // Rebuilds whichever list is showing so that its counts and unread icons include the new
      // message.
      if(this.state == 1 && GameCanvas.chatArea.dialogs.contains(this.threadList)) {
         this.openLatest();
      } else if(this.state == 4 && GameCanvas.chatArea.dialogs.contains(this.threadList)) {
         if(this.threadList != null) {
            GameCanvas.chatArea.dialogs.removeElement(this.threadList);
         }

         String menu = this.buildMenu(true);
         this.threadList = GameCanvas.chatArea.parseMenu(menu, true);
         this.threadList.backColor = -2;
      } else if(showNow) {
         message = "<msg>" + fields[5];
         GameCanvas.chatArea.fillDialog(this.lookThread, message);
      }

      return 1;
   }

   /**
    * Returns null when there are no threads. Otherwise it recounts unreadCount and emits one row
    * per thread: "|[id]", an unread or read icon code, the nickname, "[extra]", the entry count in
    * parentheses, and a terminator. deleteMode only changes the header and its options.
    */
   private String buildMenu(boolean deleteMode) {
      if(this.messages.size() == 0) {
         return null;
      } else {
         this.currentConversation = null;
         this.unreadCount = 0;
         StringBuffer buffer = new StringBuffer();
         if(deleteMode) {
            buffer.append("<menu(x:\u001b<imDel )(g:X)(c:[ 1]删除|[ ?]返回)>要删除哪些？");
         } else {
            buffer.append("<menu(x:\u001b<imAcc )(g:X)(c:[ look]查看消息|[ info]交友信息|[ photo]\u001b3交友相册|[ fnd]加为好友|[ dall]全部删除|[ dsel]选择删除)>{@75} 私聊记录（按＃切换）|[ friend]{@67}我的好友");
         }

         for(int i = 0; i < this.messages.size(); ++i) {
            MessageRecord record = (MessageRecord)this.messages.elementAt(i);
            this.unreadCount += record.unread;
            buffer.append("|[");
            buffer.append(record.threadId);
            buffer.append("]");
            if(record.unread > 0) {
               buffer.append("{@65} ");
            } else {
               buffer.append("{@66} ");
            }

            buffer.append(record.nickname);
            buffer.append("[");
            buffer.append(record.extra);
            buffer.append("](");
            buffer.append(record.entries.size());
            buffer.append(")");
            buffer.append("\u0018z");
         }

         return buffer.toString();
      }
   }

   private String buildReply(String threadId) {
      StringBuffer buffer = new StringBuffer("<msg(x:\u001b<imMsg " + threadId + ")(c:[1]回复|[0]返回)>");

      for(int i = 0; i < this.messages.size(); ++i) {
         MessageRecord record = (MessageRecord)this.messages.elementAt(i);
         if(threadId.equals(record.threadId)) {
            this.unreadCount -= record.unread;

            for(int j = 0; j < record.entries.size(); ++j) {
               String[] entry = (String[])record.entries.elementAt(j);
               buffer.append(entry[1]);
               buffer.append("\u001a");
               if("1".equals(entry[2])) {
                  entry[2] = "0";
               }
            }

            if(record.unread > 0) {
               record.unread = 0;
               this.saveRecord(record);
            }

            this.currentConversation = record;
            break;
         }
      }

      return buffer.toString();
   }

   /**
    * Long.parseLong throws for a non-numeric id, and the exception reaches the caller before
    * anything is added.
    */
   private MessageRecord addMessage(String[] fields) {
      if(this.messages == null) {
         this.messages = new Vector();
      }

      long id;
      if((id = Long.parseLong(fields[1])) > this.maxId) {
         this.maxId = id;
      }

      if(id < 0L && this.minId > id) {
         this.minId = id;
      }

      // Only a record with the same thread id is checked for duplicates; a new id is appended to
      // that thread and counted if it is unread.
      for(int i = 0; i < this.messages.size(); ++i) {
         MessageRecord record = (MessageRecord)this.messages.elementAt(i);
         boolean duplicate = false;
         boolean sameThread = false;
         if(fields[2].equals(record.threadId)) {
            sameThread = true;

            for(int j = 0; j < record.entries.size(); ++j) {
               String[] existing = (String[])record.entries.elementAt(j);
               if(fields[1].equals(existing[0])) {
                  duplicate = true;
                  break;
               }
            }
         }

         if(sameThread) {
            if(duplicate) {
               return null;
            }

            String[] entry = new String[3];
            entry[0] = fields[1];
            entry[1] = fields[5];
            entry[2] = fields[6];
            record.entries.addElement(entry);
            if("1".equals(fields[6])) {
               ++record.unread;
               ++this.unreadCount;
            }

            return record;
         }
      }

      // No thread matched, so a new record is added at the end with this message as its only
      // entry.
      MessageRecord record = new MessageRecord();
      record.threadId = fields[2];
      record.entries = new Vector();
      record.nickname = fields[3];
      record.extra = fields[4];
      String[] entry = new String[3];
      entry[0] = fields[1];
      entry[1] = fields[5];
      entry[2] = fields[6];
      record.entries.addElement(entry);
      this.messages.addElement(record);
      if("1".equals(fields[6])) {
         record.unread = 1;
         ++this.unreadCount;
      }

      return record;
   }

   private void loadRecords() {
      RecordStore store = null;
      RecordEnumeration enumeration = null;
      this.messages = new Vector();

      try {
         store = RecordStore.openRecordStore("im", true);
         MessageRecord record;

         // The record is added in the loop's update step, after its body has run. Each store
         // record holds one whole conversation, and its record id is passed in so that it can
         // later be updated in place.
         for(enumeration = store.enumerateRecords(null, null, false); enumeration.hasNextElement(); this.messages.addElement(record)) {
            int recordId = enumeration.nextRecordId();
            byte[] data = store.getRecord(recordId);
            record = new MessageRecord();
            record.deserialize(data, recordId);
            if(this.maxId < record.maxId) {
               this.maxId = record.maxId;
            }

            if(this.minId > record.minId) {
               this.minId = record.minId;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

         if(enumeration != null) {
            try {
               enumeration.destroy();
            } catch (Exception e) {
            }
         }

      }

   }

   // Saves one conversation, or rewrites the whole store when given null
   private boolean saveRecord(MessageRecord record) {
      RecordStore store = null;

      try {
         if(record == null) {
            RecordStore.deleteRecordStore("im");
            store = RecordStore.openRecordStore("im", true);

            for(int i = 0; i < this.messages.size(); ++i) {
               MessageRecord current = (MessageRecord)this.messages.elementAt(i);
               byte[] data = current.serialize();
               current.recordId = store.addRecord(data, 0, data.length);
            }

            return true;
         }

         store = RecordStore.openRecordStore("im", true);
         // Warns when less than 2048 bytes are free but still tries the write.
         if(store.getSizeAvailable() < 2048) {
            GameCanvas.messages.addElement("<pmg(g:X)>您的存储空间太小，请马上删除无用信息，否则将丢失最新发送给您的信息");
         }

         byte[] data = record.serialize();
         // saved tells whether the record already has a store id: it is overwritten in place,
         // otherwise added, and the new id is kept.
         if(record.saved) {
            store.setRecord(record.recordId, data, 0, data.length);
         } else {
            record.recordId = store.addRecord(data, 0, data.length);
         }

         record.saved = true;
      } catch (Exception e) {
         e.printStackTrace();
         // Only a full store adds a notice for the user; other failures are just printed.
         if(e instanceof RecordStoreFullException) {
            GameCanvas.messages.addElement("<pmg(g:X)>手机存储已满。请删除您的部分记录，以便空出空间。");
         }

         return false;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

      return true;
   }

   /**
    * Null deletes the whole store. A record never saved needs no store change and still returns
    * true. Any exception returns false.
    */
   public static boolean deleteStore(MessageRecord record) {
      RecordStore store = null;

      try {
         if(record == null) {
            RecordStore.deleteRecordStore("im");
         } else if(record.saved) {
            store = RecordStore.openRecordStore("im", true);
            store.deleteRecord(record.recordId);
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

      return true;
   }
}
