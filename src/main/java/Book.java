import com.siemens.mp.game.Light;
import com.siemens.mp.gsm.Call;
import com.siemens.mp.gsm.SMS;
import com.siemens.mp.io.File;

import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import jnx.Filesystem;
import jnx.Gateway;

public class Book extends MIDlet implements CommandListener {
  public Display display;
  
  public BookReader reader;
  public Form deleteForm = null;
  public static String rootDir;
  public boolean keepBookmarks;
  public volatile boolean progressActive;
  public PageDownloader progressScreen;
  public Vector downloadUrls;
  public String urlBase;
  public TextBox searchBox = null;
  public TextBox pageBox = null;
  public List callList = null;
  public TextBox newNumberBox = null;
  public TextBox fileNameBox = null;
  public String currentFile = null;
  public Vector recentFiles = new Vector();
  public Vector searchHistory = null;
  public String url = "http://";
  public TextBox renameBox = null;
  public String renameBase = null;
  public String renamingFile = null;
  public List bookmarkList = null;
  public boolean fromFilesystem = false;

  public List fileList = null;
  public List downloadList = null;
  public static Form downloadForm = null;
  public List setupList = null;
  public List charsetList = null;
  public List gotoList = null;
  
  public static TextBox editBox = null;
  public TextBuffer editDocument;
  public static Form saveForm = null;
  public int markPos;
  public static boolean smsMode = false;
  public String clipboard = null;
  public String savedText = null;
  public Command pasteCommand;
  public boolean pasteEnabled = false;
  public int maxChars = 512;
  
  /** Folder icon shown in the file list. */
  public Image folderIcon;

  public static void showSaveProgress(int done, int total) {
    String progress = "" + done * 100 / total + "% saved";
    editBox.setTitle(progress);
    saveForm.setTitle(progress);
  }
  
  public static byte[] readFile(String name) {
    byte[] copy = {};
    File file = new File();
    try {
      int h = file.open(name);
      int size = file.length(h);
      copy = new byte[size];
      file.read(h, copy, 0, size);
      file.close(h);
    } catch(Exception ex) {
    }
    return copy;
  }
  
  public static boolean writeFile(String name, byte[] buf, int buflen, boolean overwrite) {
    File file = new File();
    try {
      if (overwrite) {
        try { File.delete(name); } catch(Exception ex) { }
      }
      int h = file.open(name);
      file.write(h, buf, 0, buflen);
      file.close(h);
      return true;
    } catch(Exception ex) {
    }
    return false;
  }

  public final boolean copyResource(String name) {
    syncPosition();
    try {
      InputStream in = getClass().getResourceAsStream(name);
      if (in != null) {
        byte[] buf = buffer;
        File file = new File();
        int h = file.open(name);
        int read; 
        while ((read = in.read(buf)) > 0) {
          file.write(h, buf, 0, read);
        }
        in.close();
        file.close(h);
        return true;
      }
    } catch(Exception ex) {
    }
    return false;
  }
  
  public static boolean fileExists(String name) {
    try {
      return File.exists(name) >= 0;
    } catch(Exception ex) {
    }
    return false;
  }
  
  public boolean[] options = new boolean[]{false, false, false, false, true, true, false, false, false, false, false};
  public static final String[] setupItems = new String[] {
      "Bold font", "Large font", "Line space", "Line scroll", "Scrollbar", "Smart format",
      "Match case", "Book format", "Small font", "Narrow font", "Justify",
    };
  public static int colorIndex = 0;
  
  public final void flashLight() {
    Light.setLightOn();
    Light.setLightOff();
  }
  
  public final void nextColorScheme() {
    if (getColorScheme(++colorIndex) == null) {
      colorIndex = 0;
    }
    reader.applySettings(options);
    savePrefs(false);
  }
  
  public static final String[] menuItems = {
    "File...", "Add bookmark", "Search...", "Go to...", "Edit...", "Send SMS...", "Setup...", "Help"
  };

  public static final char[] delimiters = {'"', '\t', ' ', '\r', '\n', '\'', '\u0000' };
  
  public static String findTextFile(String name) {
    String fullName = name+".txt";
    return fileExists(fullName) ? fullName : fileExists(name) ? name : null;
  }

  public static String baseNameOf(String name) {
    int ix = name.lastIndexOf('/');
    name = name.substring(ix < 0 ? 0 : ix + 1);
    int dot = name.lastIndexOf('.');
    if (dot > 0 && name.indexOf(".txt", dot) == dot) {
      name = name.substring(0, dot);
    }
    return name;
  }
  
  public static String bookmarkFileName(String name) {
    name = baseNameOf(name);
    return name+".bmk";
  }
  
  public final String fileTitle(String title) {
    String name = baseNameOf(currentFile);
    
    // strip a directory part separated by backslashes
    int ix = name.lastIndexOf('\\');
    if (ix > 0) {
      name = name.substring(ix+1);
    }
    
    return title + " [" + name + "]";
  }

  public final void syncPosition() {
    if (reader != null) {
      int pos = reader.getPosition();
      reader.gotoPage(pos);
    }
  }
  
  public final void saveList(Vector v, String filename) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      sb.append((String) v.elementAt(i));
      sb.append('|');
    }
    sb.append('\u0000');
    byte[] buf = BookReader.encodeWide(sb.toString());
    writeFile(filename, buf, buf.length, false);     // save as encoded unicode
  }
  
  public static Vector splitString(String s, char delim, int begin) {
    Vector v = new Vector();
    int len = s.length();
    for (int i = begin; i < len; ) {
      char c = s.charAt(i);
      if (c == '\u0000') {
        break;
      }
      int j = s.indexOf(delim, i);
      if (j < 0) {
        j = len;
      }
      v.addElement(s.substring(i, j));
      i = j + 1;
    }
    return v;
  }
  
  public static Vector readList(String filename, boolean isWide) {
    byte[] buf = readFile(filename);
    // is file in UTF-16 format?
    boolean isUnicode = buf.length > 1 && (buf[0] & 0xff) == 255 && (buf[1] & 0xff) == 254;
    return splitString(isWide | isUnicode ? BookReader.decodeWide(buf) : new String(buf), '|', isUnicode ? 1 : 0);
  }

  public static String charsetMap;
  public static String charset = "Automatic";
    public static String currentCharsetEncoding() {
      String encoding = null;
      String cs = charset;
      if (cs.equals("Automatic")) {
        String loc = System.getProperty("microedition.locale");
        cs = "%" + loc;
      }
      int ix = charsetMap.indexOf(cs);
      if (ix >= 0) {
        encoding = getCharsetValue(charsetMap, ix-1);
      }
      return encoding;
    }
    
  private final void loadPrefs() {
    charsetMap = getAppProperty("Charset-map");
    if (charsetMap == null)
      charsetMap = "";

    charset = "Automatic";

    Vector v = readList("prefs.cfg", false);
    if (v.size() > 0) {
      String s = (String) v.elementAt(0);
      if (!Character.isDigit(s.charAt(0))) {
        charset = s;
        v.removeElementAt(0);
      }
    }
    if (v.size() > 0) {
      String s = (String) v.elementAt(0);
      int len = options.length;
      if (s.length() < len) {
        len = s.length();
      }
      for (int i = 0; i < len; i++) {
        options[i] = s.charAt(i) != '0';
      }
      if (len < s.length()) {
        colorIndex = s.charAt(len) - '0';
      }
      v.removeElementAt(0);
    }
    while (v.size() > 0) {
      String s = (String) v.elementAt(0);
      if (fileExists(s)) {
        break;
      }
      v.removeElementAt(0);
    }
    recentFiles = v;
  }

  public static String getCharsetValue(String str, int start) {
    int ix1 = str.indexOf('=', start);
    if (ix1 >= 0) {
      int ix2 = str.indexOf(';', ix1);
      if (ix2 > ix1) {
        return str.substring(ix1+1, ix2);
      }
    }
    return null;
  }

  public static byte[] buffer;
  
    public final synchronized void savePrefs(boolean alsoRecentFiles) {
      byte[] buf = buffer;
      int n = 0;
      byte[] s = charset.getBytes();
      System.arraycopy(s, 0, buf, n, s.length);
      n += s.length;
      buf[n++] = '|';
      for (int i = 0; i < options.length; i++) {
        buf[n++] = (byte)(options[i] ? '1' : '0');
      }
      buf[n++] = (byte)(colorIndex+'0');
      buf[n++] = '|';
      if (alsoRecentFiles) {
        for (int i = 0; i < recentFiles.size(); i++) {
          s = ((String)recentFiles.elementAt(i)).getBytes();
          System.arraycopy(s, 0, buf, n, s.length);
          n += s.length;
          buf[n++] = '|';
        }
        buf[n++] = '\u0000';
      }
      writeFile("prefs.cfg", buf, n, false);
    }

  public Book() {
    instance = this;
  }
  
  public final Vector getUrlMenu() {
    Vector menu = new Vector();
    for (int i = 1; i < 9; i++) {
      String urlDef = getAppProperty("URL-"+i);
      if (urlDef != null) {
        int ix = urlDef.indexOf('=');
        if (ix > 0) {
          String label = urlDef.substring(0, ix);
          String url = urlDef.substring(ix+1);
          menu.addElement(label);
          menu.addElement(url);
        }
      }
    }
    return menu;
  }

  static boolean gatewayOpen = false;
  public Command okCommand;
  public Command cancelCommand;
  public static Book instance;
  public final void startApp() {
    gatewayOpen = Gateway.open(true);
    System.gc();
    rootDir = getAppProperty("storage");
    {
    int osVersion = Integer.parseInt(System.getProperty("com.siemens.OSVersion"));
    if (rootDir == null || !System.getProperty("microedition.platform").startsWith("SL4")) {
      rootDir = ".";
    }
    }

    createEditor();
    
    try {
      folderIcon = Image.createImage("res/folder.png");
    } catch (Exception ex) {
      folderIcon = null;
    }
    
    buffer = new byte[4 * 1024];
    
    display = Display.getDisplay(this);
    loadPrefs();
    flashLight();
    
    if (recentFiles.size() > 0) {
      currentFile = (String) recentFiles.firstElement();
    } else {
      String readme = createReadme();
      addRecent(readme);
    }
    reader = new BookReader(currentFile, options);
    okCommand = new Command("OK", Command.OK, 0);
    cancelCommand = new Command("Cancel", Command.BACK, 1);
    addCommands(menuItems, menuItems.length, reader);
    searchScreen = new SearchScreen();
    showGotoList();
    reader.setCommandListener(this);
    display.setCurrent(reader);
  }

  public final void destroyApp(boolean ignored) {
    notifyDestroyed();
  }

  public final void pauseApp() {
    notifyPaused();
  }

  public int sentCount = 0;
  public String currentDir = rootDir;
  public String pendingNumber = null;
  
  public final void addContact(String number) {
    Vector contacts = readList("contacts.cfg", true);
    contacts.removeElement(number);  // move to front
    contacts.insertElementAt(number, 0);
    if (contacts.size() > 10) {
      contacts.removeElementAt(10);
    }
    saveList(contacts, "contacts.cfg");
  }
  
  public static String firstPage;
  
  public static final String[] fileMenuItems = { "New...", "Download...", "Rename...", "Cancel", "Delete..." } ;
  public static final String[] gotoItems = { "First page", "Bookmark", "Page number...", "Furthest read", "Last page", "Random page", "Slide show" } ;

  public SearchScreen searchScreen;
  
  public final String extractUrl(String page) {
    String urlPref = "http://";
    int start = page.indexOf(urlPref);
    if (start >= 0) {
      int end = page.length();
      for (int i = 0; i < delimiters.length; i++) {
        int fnd = page.indexOf(delimiters[i], start);
        if (fnd > start && fnd < end) {
          end = fnd;
        }
      }
      if (page.charAt(end-1) == '.') {
        end--;
      }
      int firstPageIx = page.indexOf("Page ");
      if (firstPageIx == end+1) {
        int fromIx = firstPageIx + "Page ".length();
        int toIx = page.indexOf(' ', fromIx);
        if (toIx < 0) toIx = page.indexOf('\n', fromIx);
        try {
          firstPage = "" + Integer.parseInt(page.substring(fromIx, toIx));
        } catch (Exception ex) { }
      }
      return page.substring(start, end);
    }
    return null;
  }
  
  private final boolean prepareDownloadList() {
    syncPosition();
    downloadUrls = new Vector();
    downloadList = new List("Download", List.IMPLICIT);

    String pageText = reader.readString(reader.getPosition(), 300);
    pageText = pageText.replace('\n', ' ');
    int pos = 0;
    urlBase = extractUrl(reader.readString(0, 200));
    for (;;) {
      int titlePos = pageText.indexOf("T: ", pos);
      if (titlePos < pos) {
        break;
      }
      int urlPos = pageText.indexOf("F: [", titlePos);
      if (urlPos < titlePos) {
        break;
      }
      int endPos = pageText.indexOf(']', urlPos);
      if (endPos < urlPos) {
        break;
      }
      String title = pageText.substring(titlePos+3, urlPos);
      downloadList.append(title, null);
      downloadUrls.addElement(pageText.substring(urlPos+4, endPos));
      pos = urlPos;
    }
    downloadList.addCommand(cancelCommand);
    if (downloadUrls.size() == 0) {
      String newUrl = extractUrl(pageText);
      if (newUrl != null) {
        url = newUrl;
      }
    } else {
      return true;
    }
    return false;
  }


  public final boolean updatePasteState() {
    if (clipboard != null && clipboard.length() > 0 && clipboard.length()+editBox.size() < maxChars) {
      if (!pasteEnabled) {
        editBox.addCommand(pasteCommand);
        pasteEnabled = true;
      }
    } else {
      if (pasteEnabled) {
        editBox.removeCommand(pasteCommand);
        pasteEnabled = false;
      }
    }
    return pasteEnabled;
  }
  
    public static final String[] editMenuItems = { "Save", "Cancel", "Mark", "Cut", "Copy" };

    public final void createEditor() {
      editBox = new TextBox("", "", maxChars, TextField.ANY);

      addCommands(editMenuItems, editMenuItems.length, editBox);
      pasteCommand = new Command("Paste", Command.OK, 6);
      
      saveForm = new Form("");
      saveForm.append(new StringItem("", "Save changes?"));
      saveForm.addCommand(new Command("Yes", Command.OK, 1));
      saveForm.addCommand(new Command("No", Command.OK, 0));
    }
            
    public final Displayable startSend() {
      reader.showWaitImage();
      syncPosition();
      smsParts = new String[8];
      
      if (reader.longPageMode) {
        sendMode = true;
      } else {
        foundNumbers = findPhoneNumbers();
        sendMode = foundNumbers.size() <= 0;
      }
      Displayable next = null;
      if (sendMode) {
        pendingNumber = null;
        smsParts = null;
        next = showEditor(true);
      } else {
        next = showRecipientList();
      }
      next.setCommandListener(this);
      display.setCurrent(next);
      if (next == callList) {
        handleCallCommand("Call");
      }
      return next;
    }
      
  public static boolean sendMode = false;
  public Vector foundNumbers = null;
  public static String[] smsParts = null;
  public static int smsPartCount = 0;
  
  public final Displayable showRecipientList() {
    Vector contacts = readList("contacts.cfg", true);
    int contactCount = contacts.size();
    int found = foundNumbers != null ? foundNumbers.size() : 0;

    callList = new List(sendMode ? "Recipient" : "Call", List.IMPLICIT);
    callList.addCommand(new Command("SMS", Command.OK, 0));
    callList.addCommand(new Command("Call", Command.OK, 0));
    callList.addCommand(cancelCommand);
    callList.append("<New number>", null);

    for (int i = 0; i < found; i++) {
      String contact = (String) foundNumbers.elementAt(i);
      callList.append(contact, null);
    }
    for (int i = 0; i < contactCount; i++) {
      String contact = (String) contacts.elementAt(i);
      if (foundNumbers == null || !foundNumbers.contains(contact)) {
        callList.append(contact, null);
      }
    }
    if (callList.size() > 1) {
      callList.setSelectedIndex(1, true);
    }
    callList.setCommandListener(this);
    display.setCurrent(callList);
    foundNumbers = null;
    syncPosition();
    return callList;
  }
  
  public final Vector findPhoneNumbers() {
    String pageText = reader.pageText(false).getText();
    String okChars = " ()-.";
    String dropChars = " .,\r\n\t";
    Vector result = new Vector();
    Stack shortNumbers = new Stack();
    int len = pageText.length();
    for (int i = 0; i < len; i++) {
      char ch = pageText.charAt(i);
      char prev = 0;
      if (ch == '+' || Character.isDigit(ch)) {
        StringBuffer sb = new StringBuffer();
        sb.append(ch);
        for (i++; i < len; i++) {
          prev = ch;
          ch = pageText.charAt(i);
          if (okChars.indexOf(ch) >= 0) {
            continue;
          }
          if (!Character.isDigit(ch)) {
            break;
          }
          sb.append(ch);
        }
        // space char terminates number. But Nnn Nnn is ok
        if (i == len || prev == ' ' || dropChars.indexOf(ch) >= 0) {
          if (sb.length() >= 8) {
            result.addElement(sb.toString());
          } else if (sb.length() >= 5) {
            shortNumbers.insertElementAt(sb.toString(), 0);  // keep order 5 digit numbers last
          }
        }
      }
    }
    while (shortNumbers.size() > 0) {
      result.addElement(shortNumbers.pop());
    }
    return result;
  }
  
  private final Displayable showNameBox(String title, String value) {
    if (fileNameBox == null) {
      fileNameBox = new TextBox("", null, 100, TextField.URL);
      fileNameBox.addCommand(okCommand);
      fileNameBox.addCommand(new Command("Cancel", Command.BACK, 1));
      addUrlCommands(fileNameBox);
    }
    fileNameBox.setTitle(title);
    if (value != null) {
      fileNameBox.setString(value);
    }
    display.setCurrent(fileNameBox);
    fileNameBox.setCommandListener(this);
    return fileNameBox;
  }

  public final void addRecent(String filename) {
    synchronized(recentFiles) {
    int ix = recentFiles.indexOf(filename);
    if (ix >= 0) {
      if (ix == 0) {
        return;
      }
      recentFiles.removeElementAt(ix);
    }
    recentFiles.insertElementAt(filename, 0);
    int count = recentFiles.size();
    if (count > 15) {
      recentFiles.removeElementAt(count-1);
    }
    currentFile = filename;
    savePrefs(true);
    }
  }
  
  public final void removeRecent(String filename) {
    int ix = recentFiles.indexOf(filename);
    if (ix > 0) {
      recentFiles.removeElementAt(ix);
      savePrefs(true);
    }
  }
  
  public final void openFile(String filename) {
    reader.saveIfOpen();
    reader.openFile(filename);
    addRecent(filename);
  }

  public final synchronized void onSearchDone(SearchScreen screen, String pattern, int pos, boolean reverse) {
      if (pos >= 0) {
        reader.gotoPage(pos);
        display.setCurrent(reader);
      } else {
        if (reverse) {
          display.setCurrent(reader);
        } else {
          searchBox.setTitle("Not found");
          display.setCurrent(searchBox);
        }
      }
      flashLight();
      searching = false;
  }

    public volatile boolean searching = false;
    
    public final Displayable doSearch(boolean forward) {
      if (searchBox != null) {
        String str = searchBox.getString();
        if (str.length() > 0) {
          int ofs = reader.getPosition();
          if (forward) {
            if (reader.currentPage.limit > ofs) {
              ofs = reader.currentPage.limit;
            }
          } else if (ofs > 0) {
            ofs--;
          }
          syncPosition();
          searchScreen.startSearch(str, currentFile, ofs, forward);
          searching = true;
          display.setCurrent(searchScreen);
          return null;
        }
      }
      return showSearchBox();
    }
    
    public final void updateSearchTitle() {
      String matchCase = instance.options[6] ? "(Match case)" : "";
      String title = "Find " + matchCase;
      searchBox.setTitle(title);
    }
    
    public final Displayable showSearchBox() {
      if (searchHistory == null) {
        searchHistory = readList("srch.cfg", true);
      }
      int cnt = searchHistory.size();
      searchBox = new TextBox("", null, 80, TextField.ANY);
      Command searchCommand = new Command("Search", Command.OK, 0);
      Command searchBackCommand = new Command("Reverse search", Command.OK, cnt + 3);
      
      searchBox.addCommand(searchCommand);
      searchBox.addCommand(new Command("Search Name", Command.OK, 1));
      String matchCase = instance.options[6] ? "Ignore case" : "Match case";
      searchBox.addCommand(new Command(matchCase, Command.OK, 2));
      searchBox.addCommand(searchBackCommand);

      searchBox.addCommand(cancelCommand);
      if (cnt > 0) {
        searchBox.setString((String)searchHistory.elementAt(0));
        for (int i =1; i < cnt; i++) {
          String search = (String)searchHistory.elementAt(i);
          Command cmd = new Command("\""+search+"\"", Command.OK, i+2);
          searchBox.addCommand(cmd);
        }
      }
      updateSearchTitle();
      display.setCurrent(searchBox);
      searchBox.setCommandListener(this);
      return null;
    }

    // moves the current search text to the front of the history
    private final void rememberSearch() {
      String str = searchBox.getString();
      searchHistory.removeElement(str);
      searchHistory.insertElementAt(str, 0);
      if (searchHistory.size() > 6) {
        searchHistory.removeElementAt(6);
      }
    }

    private final Displayable handleSearchCommand(String command) {
      if (command == "Search" || command == "Reverse search") {
        rememberSearch();
        saveList(searchHistory, "srch.cfg");
        return doSearch(command == "Search");
      } else if (command == "Cancel") {
        return reader;
      } else if (command == "Search Name") {
        String name = searchBox.getString().toLowerCase();
        Vector words = splitString(name, ' ', 0);
        String newText = "";
        for (int i = 0; i < words.size(); i++) {
          String word = (String) words.elementAt(i);
          if (word.length() > 0) {
            word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
          }
          newText += " " + word;
        }
        searchBox.setString(newText.substring(1));
        instance.options[6] = true;
        return handleSearchCommand("Search");
      } else if (command == "Match case" || command == "Ignore case") {
        instance.options[6] = !instance.options[6];
        rememberSearch();
        return showSearchBox();
      } else {
        String str = command.substring(1, command.length() - 1);
        searchBox.setString(str);
        rememberSearch();
        return showSearchBox();
      }
    }
    
    private final Displayable showGotoList() {
      if (gotoList == null) {
        gotoList = new List("", List.IMPLICIT, gotoItems, null);
        gotoList.addCommand(cancelCommand);
      }
      gotoList.setTitle("Go to");
      gotoList.setSelectedIndex(1, true);
      
      return gotoList;
    }

    private final Displayable handleGotoCommand(String res) {
      if (res != "Cancel") {
        showWaiting(gotoList);
        String item = gotoList.getString(gotoList.getSelectedIndex());
        if (item == "Page number...") {
          return showPageBox();
        } else if (item == "Bookmark") {
          return showBookmarks(-1);
        } else if (item == "Furthest read") {
          reader.reloadPage();
        } else if (item == "Last page") {
          reader.gotoPage(BookReader.fileLength - 64, (char) 63);
        } else if (item == "Random page") {
          int nr = new Random().nextInt();
          reader.gotoPage((Math.abs(nr) % BookReader.fileLength), (char) 128);
        } else if (item == "First page") {
          reader.gotoPage(0);
        } else if (item == "Slide show") {
          reader.lastKeyTime = System.currentTimeMillis();
          reader.startTimer();
        }
        reader.saveIfOpen();
      }
      return reader;
    }
  
    private final Displayable showBookmarks(int bookmark) {
      int bookmarkCount = reader.bookmarks.size();
      String caption = "Bookmarks" + " (" + bookmarkCount + ")";
      if (bookmark == -2) {
        caption = "Help topics";
      }
      bookmarkList = new List(caption, List.IMPLICIT);
      for (int i = 0; i < bookmarkCount; i++) {
        int ofs = reader.getBookmark(i);
        if (bookmark == -1 && ofs == reader.bookmarkPos) {
          bookmark = i;
        }
        String str = reader.readString(ofs, 30);
        int idx = str.indexOf('\n');
        if (idx > 0) {
          if (bookmark == -2) {
            str = str.substring(0, idx);
          } else {
            str = str.substring(0, idx) + " " + str.substring(idx+1);
          }
        }
        bookmarkList.append(str, null);
      }
      bookmarkList.addCommand(new Command("Add", Command.OK, 0));
      if (bookmarkCount > 0) {
        bookmarkList.addCommand(new Command("Clear", Command.OK, 0));
        bookmarkList.addCommand(new Command("Clear all", Command.OK, 0));
      }
      bookmarkList.addCommand(cancelCommand);
      if (bookmark >= 0) {
        bookmarkList.setSelectedIndex(bookmark, true);
      }
    
      return bookmarkList;
    }

    private final Displayable handleBookmarkCommand(String res) {
      if (res != "Cancel") {
        if (res == "Add") {
          int bookmark = reader.addBookmark(false);
          return showBookmarks(bookmark);
        } else {
          int idx = bookmarkList.getSelectedIndex();
          int ofs = reader.getBookmark(idx);
          if (res == "Clear all") {
            ofs = -1;
            res = "Clear";
          }
          if (res == "Clear") {
            reader.removeBookmark(ofs, true);
            return showBookmarks(-1);
          } else {
            reader.gotoPage(ofs);
          }
        }
      }
      bookmarkList = null;
      return reader;
    }

    private final Displayable showSetup() {
      setupList = new List("Setup", List.MULTIPLE, setupItems, null);
      setupList.setSelectedFlags(options);
      setupList.addCommand(new Command("OK", Command.BACK, 0));
      setupList.addCommand(new Command("Character set...", Command.OK, 0));
      return setupList;
    }

    private final Displayable handleSetupCommand(String res) {
      if (res == "OK") {
        showWaiting(setupList);
        setupList.getSelectedFlags(options);
        if (charsetList != null) {
          int ix = charsetList.getSelectedIndex();
          charset = charsetList.getString(ix);
          showWaiting(charsetList);
        }
        reader.applySettings(options);
        reader.gotoPage(reader.getPosition());
        savePrefs(true);
      } else if (res == "Character set...") {
        charsetList = new List("Character set", List.EXCLUSIVE);
        charsetList.addCommand(okCommand);
        charsetList.addCommand(cancelCommand);
        charsetList.append("Automatic", null);
        int start = 0;
        for(;;) {
          int ix = charsetMap.indexOf('=', start+1);
          if (ix <= 0) {
            break;
          }
          start = ix;
          String enc = getCharsetValue(charsetMap, ix);
          if (enc != null) {
            if (charset.equals(enc)) {
              charsetList.insert(0, enc, null);
            } else {
              charsetList.append(enc, null);
            }
          }
        }
        charsetList.setSelectedIndex(0, true);
        return charsetList;
      }
      setupList = null;
      charsetList = null;
      return reader;
    }
  
    public static Vector getColorScheme(int index) {
      String val = instance.getAppProperty("color-"+index);
      if (val == null) {
        return null;
      }
      return splitString(val, ',', 0);
    }
  
    private final Displayable startDownload(String url, String filename, int from, int to) {
      syncPosition();
      reader.closeFile();
      progressScreen = new PageDownloader(url, filename, from, to);
      progressActive = true;
      display.setCurrent(progressScreen);
      return null;
    }

    public final synchronized void onDownloadDone(PageDownloader src, String filename, boolean cancelled, String title) {
      if (title != null) {
        display.setCurrent(showNameBox(title, filename));
      } else if (fileExists(filename)) {
        openPath(filename);
        display.setCurrent(reader);
      }
      progressScreen = null;
      progressActive = false;
      flashLight();
    }
    
    private final String createReadme() {
      String tmp = "Readme.1.2.txt";
      copyResource(tmp);
      copyResource(bookmarkFileName(tmp));
      return tmp;
    }
    
    private final Displayable showHelp(String filename) {
      String help = "Readme.1.2.txt";
      if (!fileExists(help)) {
        createReadme();
      }
      openPath(help);
      return showBookmarks(-2);
    }

    private final void showWaiting(Screen scr) {
      scr.setTitle("Please wait...");
    }

    public final void addCommands(String[] items, int count, Displayable dpy) {
      for (int i = 0; i < count; i++) {
        String item = items[i];
        dpy.addCommand(new Command(item, item == "Cancel" ? Command.BACK : Command.OK, i));
      }
    }

    private final Displayable showFileList(String dir, boolean changeFs) {
      fromFilesystem = changeFs;
      reader.showWaitImage();
      currentDir = dir;
      fileList = new List("", List.IMPLICIT);
      addCommands(fileMenuItems, fileMenuItems.length, fileList);
      
      fileList.append("Exit", null);
      if (changeFs) {
        fileList.append("New...", null);
      } else {
        fileList.append("Open...", folderIcon);
      }
      if (changeFs) {
        try {
          if (!gatewayOpen) {
            Form f = new Form("Error!");
            f.append(new StringItem("", "cannot open gateway"));
            f.addCommand(okCommand);
            return f;
          }
          String[] names = Filesystem.readdir(dir);
          for (int i = 0; i < names.length; i++) {
            String fileName = names[i];
            if (!(fileName.endsWith(".bmk") || fileName.endsWith(".cfg") || fileName.endsWith("\\"))) {
              fileList.append(fileName, null);
            }
          }
        } catch (IllegalArgumentException ex) {
        } catch (Exception ex) {
          Form f = new Form("Error!");
          f.append(new StringItem("", "Cannot access dir '" + dir + "'"));
          f.addCommand(okCommand);
          return f;
        }
      } else {
        int cnt = recentFiles.size();
        for (int i = 1; i < cnt; cnt = recentFiles.size(), i++) {
          String fileName = (String) recentFiles.elementAt(i);
          boolean bad = !fileExists(fileName);
          bad = bad || recentFiles.indexOf(fileName) != i;
          if (bad) {
            recentFiles.removeElementAt(i);
            i--;
          } else {
            fileList.append(fileName, null);
          }
        }
      }
      
      String caption = fileTitle("File");
      if (!currentDir.equals(rootDir)) {
        caption = currentDir + "\\*.*";
        int len = caption.length();
        if (len > 15) {
          caption = ".." + caption.substring(len - 15);
        }
      }
      fileList.setTitle(caption);
      fileList.setSelectedIndex(1, true);
      return fileList;
    }
    
    private final Displayable handleFileList(String command) {
      if (command != "Cancel") {
        int ix = fileList.getSelectedIndex();
        String item = fileList.getString(ix);
        String name = item;
        if (ix <= 1) {
          name = currentFile;
        }
        String file = name;
        if (!currentDir.equals(rootDir)) {
          file = currentDir + "\\" + name;
        }
        boolean isDir = false;
        try {
          isDir = file.endsWith("\\");
        } catch (Exception ex) {
        }
        if (command == "Delete...") {
          if (isDir) {
            file = currentFile;
          }
          return showDeleteForm(file);
        } else if (command == "Rename...") {
          if (isDir) {
            file = currentFile;
          }
          return showRenameBox(file);
        } else if (command == "Download...") {
          return beginDownload();
        } else if (command == "New..." || item == "New...") {
          return showNameBox("File name:", "");
        } else if (item == "Exit") {
          reader.showWaitImage();
          reader.saveIfOpen();
          destroyApp(false);
        } else if (item == "Open...") {
          return showFileList(currentDir, true);
        } else {
          showWaiting(fileList);
          if (isDir) {
            return showFileList(file, true);
          }
          openPath(file);
        }
      } else {
        if (!currentDir.equals(rootDir)) {
          int lastSlash = currentDir.lastIndexOf('\\');
          if (lastSlash > 0) {
            return showFileList(currentDir.substring(0, lastSlash), true);
          }
          return showFileList(rootDir, true);
        }
      }
      return reader;
    }

    public final boolean isValidName(String name) {
      for (int i = name.length()-1; i >= 0; i--) {
        char ch = name.charAt(i);
        if ("*:<>\"?|".indexOf(ch) >= 0) {
          return false;
        }
      }
      return true;
    }
    
    private final Displayable handleNameBox(String command) {
      if (command == "OK") {
        String name = fileNameBox.getString();
        if (name.length() == 0) {
          fileNameBox.setTitle("File name:");
          return null;
        }
        if (name.indexOf("http://") == 0) {
          reader.saveIfOpen();
          int size = "http://".length() + 5;
          if (name.length() < size) {
            return null;
          }
          url = name;
          return startDownload(name, "", 0, 0);
        }
        if (!isValidName(name)) {
          return null;
        }
        reader.showWaitImage();
        String fullName = name;
        if (!currentDir.equals(rootDir)) {
          fullName = currentDir + "\\" + name;
        }
        if (openPath(fullName)) {
          return reader;
        }
        String path = baseNameOf(fullName)+".txt";
        
        byte[] buf = BookReader.encodeText(name);
        writeFile(path, buf, buf.length, false);
        if (fileExists(path)) {
          if (openPath(path)) {
            return showEditor(false);
          }
        }
        fileNameBox.setTitle("Cannot open");
        return null;
      } else if (command == "Cancel") {
        return reader;
      } else {
        Vector menu = getUrlMenu();
        int ix = menu.indexOf(command);
        if (ix >= 0) {
          fileNameBox.setString((String) menu.elementAt(ix+1));
          return null;
        }
        return fileList;
      }
    }
  
    private final boolean openPath(String path) {
      path = findTextFile(path);
      if (path != null) {
        openFile(path);
        return true;
      }
      return false;
    }
    
    private final Displayable handleDeleteForm(String command) {
      if (command == "Keep bookmarks") {
        keepBookmarks = true;
        return null;
      } else if (command != "Cancel") {
        try {
          showWaiting(deleteForm);
          StringItem titleItem = (StringItem) deleteForm.get(0);
          String path = titleItem.getText();
          boolean doCloseFile = path.equals(currentFile);
          if (doCloseFile) {
            try {
              openPath((String) recentFiles.elementAt(1));
              doCloseFile = false;
            } catch(Exception ex) { }
            if (doCloseFile) {
              reader.closeFile();
            }
          }
          deleteFile(path, keepBookmarks);
          if (doCloseFile) {
            openPath(createReadme());
          }
        } catch (Exception ex) {
        }
      }
      deleteForm = null;
      return showFileList(currentDir, fromFilesystem);
    }
    
    public final void deleteFile(String path, boolean keepBookmarks) {
      try {
        File.delete(path);
      } catch (Exception ex) {
      }
      removeRecent(path);
      if (!keepBookmarks) {
        try {
          File.delete(bookmarkFileName(path));
        } catch (Exception ex) {
        }
      }
    }
    
    private final Displayable showDeleteForm(String fileName) {
      keepBookmarks = false;
      deleteForm = new Form("Delete");      
      deleteForm.append(new StringItem("File:", fileName));
      deleteForm.addCommand(cancelCommand);
      deleteForm.addCommand(new Command("Keep bookmarks", Command.ITEM, 0));
      deleteForm.addCommand(okCommand);
      return deleteForm;
    }
    
    private final Displayable showPageBox() {
      if (pageBox == null) {
        pageBox = new TextBox("Page number:", null, 10, TextField.NUMERIC);
        Command gotoCommand = new Command("Go to", Command.OK, 0);
        pageBox.addCommand(gotoCommand);
        pageBox.addCommand(cancelCommand);
      }
      return pageBox;
    }

    private final Displayable handlePageBox(String command) {
      if (command == "Go to") {
        String value = pageBox.getString();
        try {
          int pageNum = Integer.parseInt(value);
          int ofs = (pageNum - 1) * 128;
          reader.gotoPage(ofs, (char) 32);
        } catch (Exception ex) {
          return pageBox;
        }
      }
      return reader;
    }
  
    private final Displayable handleDownloadForm(String command) {
      Displayable res = reader;
      Form form = downloadForm;
      TextField urlField = (TextField) form.get(0);
      TextField fileField = (TextField) form.get(1);
      if (command == "OK") {
        String dataUrl = urlField.getString();
        String proto = "http://";
        if (!dataUrl.startsWith(proto)) {
          dataUrl = proto + dataUrl;
        }
      
        int maxBytes = 0;
        int size = proto.length() + 5;
        if (dataUrl.length() < size) {
          return null;
        }
        TextField pageBeginField = (TextField) form.get(2);
        TextField maxPagesField = (TextField) form.get(3);
        String tmp = pageBeginField.getString();
        int from = tmp.length() > 0 ? Integer.parseInt(tmp) : 1;
        int maxPages = 0;
        tmp = maxPagesField.getString();
        if (tmp.length() > 0) {
          maxPages = Integer.parseInt(tmp);
        }
      
        from = (from - 1) * 128;
        if (maxPages > 0) {
          maxBytes = from + maxPages * 128 - 1;
        }
        res = startDownload(dataUrl, fileField.getString(), from, maxBytes);
      } else if (command == "Cancel") {
        res = reader;
      } else {
        Vector menu = getUrlMenu();
        int ix = menu.indexOf(command);
        if (ix >= 0) {
          String url = (String) menu.elementAt(ix+1);
          urlField.setString(url);
          fileField.setString(PageDownloader.baseName(url));
          return null;
        }
      }
      downloadForm = null;
      return res;
    }
    
    private final Displayable showDownloadForm() {
      Form form = new Form("Download");
      form.append(new TextField("URL", url, 256, TextField.URL));
      String fileName = PageDownloader.baseName(url);
      form.append(new TextField("Save as", fileName, 32, TextField.URL));
      form.append(new TextField("First page", firstPage, 7, TextField.NUMERIC));
      form.append(new TextField("#of pages (0=all)", "0", 7, TextField.NUMERIC));
      
      form.addCommand(okCommand);
      form.addCommand(cancelCommand);
      addUrlCommands(form);
      downloadForm = form;
      return form;
    }

    private final Displayable beginDownload() {
      firstPage = "1";
      if (prepareDownloadList()) {
        return downloadList;
      }
      return showDownloadForm();
    }
  
    private final Displayable handleDownloadList(String command) {
      Displayable res = reader;
      if (command != "Cancel") {
        int ix = downloadList.getSelectedIndex();
        String url = (String)downloadUrls.elementAt(ix);
        if (url.indexOf("http://") != 0) {
          if (urlBase != null) {
            if (url.lastIndexOf('.') < 0) {
              url += ".txt";
            }
            url = urlBase + url;
          }
        }
        this.url = url;
        res = showDownloadForm();
      }
      downloadUrls = null;
      downloadList = null;
      return res;
    }
  
    public final void addUrlCommands(Screen dispBox) {
      Vector menu = getUrlMenu();
      for (int i = 0; i < menu.size(); i += 2) {
        String urlName = (String) menu.elementAt(i);
        dispBox.addCommand(new Command(urlName, Command.OK, i+5));
      }
    }
    
    public final void commandAction(Command cmd, Displayable dpy) {
      searching = false;
      String command = cmd.getLabel();
      reader.stopTimer();
      Displayable next = reader;
      flashLight();
      syncPosition();
      if (dpy == fileList) {
          next = handleFileList(command);
      } else if (dpy == setupList || dpy == charsetList) {
        next = handleSetupCommand(command);
      } else if (dpy == downloadList) {
        next = handleDownloadList(command);
      } else if (dpy == downloadForm) {
        next = handleDownloadForm(command);
      } else if (dpy == pageBox) {
        next = handlePageBox(command);
      } else if (dpy == fileNameBox) {
        next = handleNameBox(command);
      } else if (dpy == searchBox) {
        next = handleSearchCommand(command);
      } else if (dpy == gotoList) {
          next = handleGotoCommand(command);
      } else if (dpy == deleteForm) {
        next = handleDeleteForm(command);
      } else if (dpy == callList) {
        next = handleCallCommand(command);
      } else if (dpy == newNumberBox) {
        boolean isValid = true;
        if (command == "OK") {
          String number = newNumberBox.getString();
          isValid = number.length() > 0;
          if (isValid) {
            addContact(number);
          }
        }
        if (isValid) {
          newNumberBox = null;
          next = showRecipientList();
        }
      } else if (dpy == editBox) {
          next = handleEditor(command);
      } else if (dpy == saveForm) {
          next = handleEditor(command);
      } else if (dpy == renameBox) {
        next = handleRenameBox(command);
      } else if (dpy == bookmarkList) {
        next = handleBookmarkCommand(command);
      } else if (command == "Add bookmark") {
          int bookmark = reader.addBookmark(false);
          next = showBookmarks(bookmark);
      } else if (command == "Search...") {
          next = showSearchBox();
      } else if (command == "Go to...") {
          next = showGotoList();
      } else if (command == "Edit...") {
        next = showEditor(false);
      } else if (command == "Send SMS...") {
        reader.longPageMode = true;
        next = startSend();
      } else if (command == "File...") {
          next = showFileList(rootDir, false);
      } else if (command == "Setup...") {
          next = showSetup();
      } else if (command == "Help") {
        reader.showWaitImage();
        next = showHelp(null);
      }
      flashLight();
      if (next != null) {
        next.setCommandListener(this);
        display.setCurrent(next);
      }
    }
    
  public final void showGotoMenu() {
    Displayable next = showGotoList();
    next.setCommandListener(this);
    display.setCurrent(next);
    System.gc();
  }

  public final Displayable showRenameBox(String path) {
    renamingFile = path;
    renameBase = baseNameOf(path);
    renameBox = new TextBox("Rename", "", 30, TextField.URL);
    try {
      renameBox.setString(renameBase);
    } catch (Exception ex) {
    }
    renameBox.addCommand(okCommand);
    renameBox.addCommand(cancelCommand);
    return renameBox;
  }
  
  public final Displayable handleRenameBox(String response) {
      int fileIndex = fileList.getSelectedIndex();
      if (response != "Cancel") {
        String newName = renameBox.getString();
        if (!isValidName(newName)) {
          return null;
        }
        if (!renamingFile.equals(renameBase)) {
          if (!newName.endsWith(".txt")) {
            newName += ".txt";
          }
        }
        String newBase = baseNameOf(newName);
        if (!newName.equals(renamingFile)) {
          String bmk2 = bookmarkFileName(newBase);
          if (fileExists(newName)) {
            renameBox.setTitle("File exists");
            return null;
          }
          boolean reopen = renamingFile.equals(currentFile);
          try {
            showWaiting(renameBox);
            if (reopen) {
              reader.closeFile();
            }
            File.rename(renamingFile, newName);
            try {
              File.rename(bookmarkFileName(renamingFile), bmk2);
            } catch (Exception ex) {}
            int ix = recentFiles.indexOf(renamingFile);
            if (ix >= 0) {
              recentFiles.setElementAt(newName, ix);
            }
            savePrefs(true);
            if (reopen) {
              reader.openFile(currentFile = newName);
            }
          } catch (Exception ex) {
            if (reopen) {
              reader.openFile(currentFile);
            }
            renameBox.setTitle("Cannot rename");
            return null;
          }
        }
      }
      renameBox = null;
      renamingFile = null;
      fileList = (List) showFileList(currentDir, fromFilesystem);
      fileList.setSelectedIndex(fileIndex, true);
      return fileList;
    }
    
    public final Displayable showEditor(boolean forSms) {
      smsMode = forSms;
      syncPosition();
      editDocument = reader.pageText(forSms);
      if (forSms && !sendMode) {
        editDocument.setText("");
      } else {
        editBox.setTitle(fileTitle("Edit"));
        editBox.setString(editDocument.getText());
      }
      updatePasteState();
      editBox.setCommandListener(this);
      markPos = editBox.size();
      if (forSms) {
        editBox.setTitle("SMS (" + markPos + ")");
      }
      display.setCurrent(editBox);
      return editBox;
    }
    
    public final Displayable handleEditor(String response) {
      Displayable next = reader;
      int caretPos = editBox.getCaretPosition();
      if (response == "Yes") {
        reader.showWaitImage();
        response = "Save";
      }
      
      if (response == "Save") {
        if (savedText == null) {
          savedText = editBox.getString();
        }

        String str = savedText;
        if (smsMode) {
          smsParts = new String[8];
          smsPartCount = reader.splitText(str, smsParts);
        } else if (!str.equals(editDocument.getText())) {
          reader.showWaitImage();
          byte[] buf = BookReader.encodeText(str);
          String err = reader.savePageText(editDocument, buf);
          if (err != null) {
            editBox.setTitle(err);
            return editBox;
          }
          
          // when the page grew, compare old and new text from the end
          // to decide whether to move past and highlight the added text
          char[] txt = editDocument.getChars();
          int pos = editDocument.start;
          int lastPos = str.length();
          int txtLen = editDocument.getLength();
          int delta = buf.length - editDocument.length;
        
          char highLight = 0;
          findCaret: {
            if (delta > 0) {
              int lines = reader.parseSegment(buf, 0, (char) 0, (char) buf.length).countLines();
              if (lines >= reader.lastLine) {
                int i = txtLen;
                int j = lastPos;
                do {
                  if (--i < 0 || --j < txtLen) {
                    break findCaret;
                  }
                } while (txt[i] == str.charAt(j));
                pos += delta;
                highLight = (char) Math.min(delta+16, lastPos);
              }
            }
          }
          reader.gotoPage(pos, highLight);
        }
      } else if (response == "Cancel") {
        savedText = editBox.getString();
        if (!savedText.equals(editDocument.getText())) {
          saveForm.setTitle("Text changed");
          return saveForm;
        }
      } else if (response != "No") {
        if (response == "Cut" || response == "Copy") {
          String str = editBox.getString();
          int len = str.length();
          markPos = Math.min(markPos, len);
          int from = caretPos;
          int to = markPos;
          if (from == to) {
            from = 0;
            if (to == 0) {
              to = len;
            }
          }
          if (from > to) {
            int tmp = to;
            to = from;
            from = tmp;
          }
          clipboard = str.substring(from, to);
          if (response == "Cut") {
            editBox.delete(from, to - from);
            markPos = editBox.size();
          }
        } else if (response == "Mark") {
          markPos = caretPos;
        } else if (response == "Paste" && updatePasteState()) {
          editBox.insert(clipboard, caretPos);
          markPos = editBox.size();
        }
        updatePasteState();
        if (smsMode) {
          editBox.setTitle("SMS (" + editBox.size() + ")");
        }
        return null;
      }
      savedText = null;
      editBox.setString("");
      editDocument = null;
        
      if (smsMode && response == "Save") {
        syncPosition();
        if (pendingNumber != null) {
          sendSms(pendingNumber);
        } else {
          next = showRecipientList();
        }
        smsMode = false;
      }
      return next;
    }

    public final void sendSms(String number) {
      try {
        for (int i = 0; i < smsPartCount; i++) {
          SMS.send(number, smsParts[i]);
          sentCount++;
        }
      } catch(Exception e) {
      }
      pendingNumber = null;
    }
    
    private final Displayable handleCallCommand(String response) {
      String number = null;
      sentCount = 0;
      int ix = callList.getSelectedIndex();
      if (ix >= 0) {
        number = callList.getString(ix);
      }

      if (response != "Cancel") {
        try {
          if (number != null) {
            showWaiting(callList);
            if (ix == 0) {
              newNumberBox = new TextBox("New number", "", 30, TextField.PHONENUMBER);
              newNumberBox.addCommand(okCommand);
              newNumberBox.addCommand(cancelCommand);
              callList = null;
              syncPosition();
              return newNumberBox;
            } else {
              addContact(number);
            }
            if (response != "Call" && response != "SMS") {
              response = sendMode ? "SMS" : "Call";
            }
            if (response == "Call") {
              Call.start(number);
            } else if (sendMode) {
              sendSms(number);
              pendingNumber = null;
            } else if (pendingNumber == null) {
              pendingNumber = number;
              smsMode = true;
              callList = null;
              return showEditor(true);
            }
          }
        } catch (Exception ex) {
          pendingNumber = null;
        }
        callList.setTitle(sendMode ? (sentCount <= 0 ? "Recipient" : "Message sent!") : "Call");
      } else {
        smsParts = null;
        pendingNumber = null;
        callList = null;
        syncPosition();
        return reader;
      }
      return callList;
    }    
}
