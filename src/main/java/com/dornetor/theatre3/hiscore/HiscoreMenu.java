package com.dornetor.theatre3.hiscore;

import com.dornetor.theatre3.graphics.BitmapFont;
import com.dornetor.theatre3.hiscore.cell.CellEventHandler;
import com.dornetor.theatre3.hiscore.cell.CellPainter;
import com.dornetor.theatre3.hiscore.drawable.Drawable;
import com.dornetor.theatre3.hiscore.drawable.ImageDrawable;
import com.dornetor.theatre3.hiscore.sequence.DescendingSequence;
import com.dornetor.theatre3.hiscore.sequence.Sequence;
import com.dornetor.theatre3.hiscore.store.HighscoreStore;
import com.dornetor.theatre3.hiscore.store.LocalHighscore;
import com.dornetor.theatre3.hiscore.store.MultiHighscore;
import com.dornetor.theatre3.hiscore.store.OnlineHighscore;
import com.dornetor.theatre3.input.BackgroundMenu;
import com.dornetor.theatre3.input.KeyFilter;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.NumberFormat;
import java.util.Vector;

/**
 * Hiscore table built on BackgroundMenu; it is its own key filter, deferring to an optional
 * keyFilter.
 */
public class HiscoreMenu extends BackgroundMenu 
implements MouseListener, MouseMotionListener, KeyListener, KeyFilter
{
  /**
   * Viewing state flag 
   */
  public int viewState = 1;

  public static String vendor = "Sample Studio";
  public static int fractionDigits = 0;
  /**
   * Strategy for drawing hiscore entries
   */
  public Sequence cellRenderer = new DescendingSequence();
  /**
   * Strategy for formatting hiscores
   */
  public NumberFormat scoreFormat = null;
  /**
   * Dispatch reader to read data from
   */
  private MultiHighscore reader = null;
  /**
   * Update thread repeatedly updating this menu
   */
  private UpdateThread repainter = null;
  
  /**
   * {@link CellPainter} instances
   */
  private Vector hoverListeners = new Vector(); 
  /**
   * {@link CellEventHandler} instances
   */
  private Vector clickListeners = new Vector();
  /**
   * Background image
   */
  private Drawable background = null;
  /**
   * Subcomponent drawing dialog box window
   */
  private Overlay inputBox = null;
  
  private RepaintTarget repaintTarget = null;
  /**
   * Optional auxiliary key filter
   */
  private KeyFilter keyFilter = null;
  
  /**
   * Read when setReader runs, so later changes do not affect readers already registered.
   */
  public static String SCORE_FILE = "hiscores.dat";
  public static String SERVER_HOST = "localhost";
  public static String SCORE_PREFIX = "hiscores";
  public static String SERVER_SCRIPT = "/scoreserver.php";
  /* MUTABLE CONFIGURATIONS */  
  /**
   * Hiscore font
   */
  public BitmapFont font = null;
  /**
   * Input dialog position on screen
   */
  public Vector2 inputOffset = new Vector2( 0, 0 );
  /**
   * Top left hiscore row position on screen
   */
  public Vector2 listTopLeft = null;
  /**
   * Scorelist configuration
   */
  public int rowSpacing = 0, tabSpacing = 0, dmSeparation = 0, maxViewLength = 0;
  
  int page = 0;
  String searchText = "";
  
  boolean running = false;
  
  public int hoverColumn = -1, hoverRow = -1;
  /* IMMUTABLE CONFIGURATIONS */  
  /**
   * Per-cell display flags
   */
  public int flags[][] = null;
  /**
   * The count of columns, rows and pages
   */
  private int columns, rows, pageCount;
  /**
   * Last loaded hiscore data
   */
  public ScoreEntry[][] currentEntries, previousEntries;
  
  //* Pending submission data *//
  private String pendingName;
  private int[] pendingCodes;
  private float pendingScore;
  //* Storing latest score for visual feedback *//
  private String lastName;
  private float lastScore;
  private int[] lastCodes;
  
  private boolean listEnabled = true;
  
  private Graphics2D graphics = null;

  BitmapFont secondaryFont = null;
  /**
   * Initializes the hiscore display
   * @param filePrefix resource file prefix
   * @param pages the number of supported playing modes
   * @param hiscoreCount the number of hiscore rows
   * @param cellCount the number of columns
   * @param loader resource loader
   * @param printable true to skip loading the background images
   */
  public HiscoreMenu
  (
    String filePrefix,
    int pages,
    int hiscoreCount,
    int cellCount,
    HolderLoader loader,
    boolean printable 
  )
  throws Exception
  {
    // loader must be non-null even when printable, since the component, font and input box all
    // come from it.
    super( filePrefix + "hiscores", "png", null,
             printable ? null : loader, loader.getComponent() );
    filter = this;
    keyFilter = null;
    columns = cellCount;
    rows = hiscoreCount;
    pageCount = pages;
    running = false;
    font = new BitmapFont( loader.loadImage( filePrefix + "hs_font.png" ) );
    flags = new int [ Paging.visibleRows( hiscoreCount ) ][ cellCount ];
    reader = new MultiHighscore( this, this.columns, hiscoreCount );
    repainter = new UpdateThread( this );
    inputBox = new Overlay( this, filePrefix + "inputbox.png", loader );
    scoreFormat = NumberFormat.getInstance();
    // Min and max fraction digits are equal, so with 0 a score of 12.7 prints as 13; grouping off
    // keeps 12345 free of separators.
    scoreFormat.setMaximumFractionDigits( fractionDigits );
    scoreFormat.setMinimumFractionDigits( fractionDigits );
    scoreFormat.setGroupingUsed( false );
    
    previousEntries   = new ScoreEntry[ Paging.visibleRows( rows ) ][ 1 ];
    // Every row is replaced with a columns-wide array of empty entries, so no cell starts null.
    for (int y = 0; y < Paging.visibleRows( rows ); y++) {
      previousEntries[ y ] = new ScoreEntry[ this.columns ];
      for (int x = 0; x < this.columns; x++)
        previousEntries[ y ][ x ] = new ScoreEntry( "", 0 );
    }
    
    currentEntries   = new ScoreEntry[ Paging.visibleRows( rows ) ][ 1 ];
    for (int y = 0; y < Paging.visibleRows( rows ); y++) {
      currentEntries[ y ] = new ScoreEntry[ this.columns ];
      for (int x = 0; x < this.columns; x++)
        currentEntries[ y ][ x ] = new ScoreEntry( "", 0 );
    }
    
    // These setters write into inputBox, so they must follow its creation above.
    setInputPosition         ( properties.getFontSpec( "input.offset",
                                                new Vector2( 0, 0 ) ) );
    setInputInset            ( properties.getFontSpec( "input.inset", 
                                                new Vector2( 0, 0 ) ) );
    listTopLeft              = properties.getFontSpec( "scorelist.topleft",
                                                new Vector2( 0, 0 ) );
    rowSpacing               = properties.getInt     ( "scorelist.yspacing", 0 );
    tabSpacing               = properties.getInt     ( "scorelist.tabspacing", 0 );
    dmSeparation             = properties.getInt     ( "scorelist.dmseparation", 0 );
    maxViewLength            = properties.getInt     ( "scorelist.textmaxviewlength", 0 );
    listEnabled              = properties.getBoolean ( "list.enabled", true );
    
    // Printable menus keep overlay null, so update skips drawing the background.
    if (!printable) {
      // Order matters: the cast relies on background having just become an ImageDrawable, and the
      // second call is the Picture overload that builds overlay.
      setBackground        ( new ImageDrawable( filePrefix + "hiscores.jpg", loader ) );
      setBackground        ( ((ImageDrawable) background).getImage() );
    } else
      overlay = null;
  }
  /**
   * Replaces the background image
   * @param b the replacing picture
   */
  public void setBackground( Drawable b ) {
    background = b;
  }
  /**
   * Sets an auxilliary key filter to apply to keypresses
   */
  public void setKeyFilter( KeyFilter f ) {
    keyFilter = f;
  }
  /**
   * Accepts a new hover {@link CellPainter} 
   * @param cell the cell painter to use
   */
  public void addHoverListener( CellPainter cell ) {
    cell.setHost( this );
    hoverListeners.add( cell );
  }
  /**
   * Accepts a new click {@link CellEventHandler}
   * @param handler the handler to notify of cell events
   */
  public void addClickListener( CellEventHandler handler ) {
    handler.setHost( this );
    clickListeners.add( handler );
  }
  /**
   * Registers a {@link HighscoreStore} as possible output destination
   * @param name the available output destination:
   * "local" is a simple local file
   * "internet" is an online score server
   * @throws IllegalArgumentException if there is no such reader
   */
  public void setReader( String name ) {
    HighscoreStore urc = null;
    if (name.equals( "local" )) {
      urc = new LocalHighscore( this, columns, rows );
      // fileName is static, so this sets the file for every LocalHighscore.
      LocalHighscore.fileName = SCORE_FILE;
    } else if (name.equals( "internet" ))
      urc = new OnlineHighscore( this, columns, SERVER_HOST, SERVER_SCRIPT, rows );
    // Any name other than "local" or "internet" throws; the name is the key later passed to
    // setSearchText.
    if (urc == null)
      throw new IllegalArgumentException( "No such reader: " + name );
    reader.addReader( urc, name );
  }
  /**
   * Selects the reader registered with {@link #setReader} under the given name
   * @param s urc name
   */
  public void setSearchText( String s ) {
    searchText = s;
    // Flags are cleared but entries are not reloaded; the new reader's scores appear at the next
    // refreshEntries.
    reader.setActiveReader( searchText );
    clearFlags();
  }
  /**
   * Moves to the specified page
   * @param p page index
   */
  public void setPage( int p )
  {
    if ( p >= pageCount )
      throw new IllegalArgumentException( "No such page: " + p +
          " of " + pageCount );
    page = p;
    clearFlags();
    refreshEntries();
  }
  
  public int getPage() {
    return page;
  }
  /**
   * Gets the number of pages (playmodes)
   * @return page count
   */
  public int getPageCount() {
    return pageCount;
  }
  
  public boolean isInputOpen()
  {
    return inputBox.open;
  }
  /**
   * Reads the text of a hiscore cell on the current page
   * @param row the row index
   * @param column the column index
   */
  public String getCellText( int row, int column )
  {
    return reader.readItem( page, row, column );
  }
  /**
   * Replaces cached score entries with recently loaded
   */
  private void swapEntries()
  {
    // References are copied; afterwards previousEntries holds the just-loaded scores and
    // currentEntries is blank. isLatestScore reads previousEntries.
    for (int i = 0; i < Paging.visibleRows( rows ); i++)
      for (int j = 0; j < columns; j++)
        previousEntries[ i ][ j ] = currentEntries[ i ][ j ];
    currentEntries = new ScoreEntry[ Paging.visibleRows( rows ) ][ 1 ];
    for (int y = 0; y < Paging.visibleRows( rows ); y++) {
      currentEntries[ y ] = new ScoreEntry[ columns ];
      for (int x = 0; x < columns; x++)
        currentEntries[ y ][ x ] = new ScoreEntry( "", 0 );
    }
  }
  /**
   * Loads the current page's scores from the reader
   */
  private void refreshEntries()
  {
    for (int row = 0; row < Paging.visibleRows( rows ); row++) {
      // Each row array is replaced by what the reader returns, so its length follows the reader; a
      // row the reader cannot read stays blank.
      ScoreEntry[] loaded = reader.loadScores( page, row );
      if ( loaded != null )
        currentEntries[ row ] = loaded;
    }
    swapEntries();
  }
  /**
   * Opens the input box to accept name input
   * @param codes the pages the score belongs to
   * @param input the score input by player
   * @param reason the display source identification
   */
  public void submitScore( int[] codes, float input, String reason ) 
  {
    // Scores that don't qualify, or any score while the list is disabled, are dropped without
    // opening the box.
    if ( listEnabled && reader.qualifies( codes, input ) ) {
      // reason is kept as pendingName and passed to addScores once the player confirms.
      pendingName = reason;
      pendingCodes = codes;
      pendingScore = input;
      inputBox.show();
      viewState = 2;            
    }
  }
  /**
   * Sets the upper-left coordinates of applet's input box
   * @param offset the input box position
   */
  public void setInputPosition( Vector2 offset ) {
    inputBox.position = offset;
  }
  /**
   * Sets the inset of the input box
   * @param offset the input box inset
   */
  public void setInputInset( Vector2 offset ) {
    inputBox.offset = offset;
  }

  /**
   * Sets a flag for a certain hiscore
   * @param row the row index
   * @param column the column index
   * @param whether true to set, false to clear
   * @param flag the flag bits
   */
  public void setFlag( int row, int column, boolean whether, int flag ) {
    // Clearing ANDs with 0xFFFF - flag: flag 4 gives mask 0xFFFB, so bits above the low 16 are
    // cleared as well.
    if ( whether )
      flags[ row ][ column ] |= flag;
    else
      flags[ row ][ column ] &= 0xFFFF - flag;
  }

  /**
   * Gets current flags
   * @param row the row in question
   */
  public int getFlags( int row, int column ) {
    return flags[ row ][ column ];
  }

  /**
   * Resets internal shading flags
   */
  public void clearFlags() {
    for (int y = 0; y < Paging.visibleRows( rows ); y++)
      for (int x = 0; x < columns; x++)
        setFlag( y, x, false, 0xFFFF );
  }
  /**
   * Attaches listeners and loads the current page
   */
  public void activate() {
    super.activate();
    inputBox.panel.attach( component );
    inputBox.panel.clearSelection();
    component.addMouseListener( this );
    component.addMouseMotionListener( this );
    // While the input box is open, region clicks and hover stay suspended until the name is
    // confirmed.
    if ( inputBox.open )
      pause();
    refreshEntries();
    running = true;
  }

  /**
   * Detaches listeners and forgets the latest submitted score
   */
  public void deactivate() {
    component.removeMouseMotionListener( this );
    component.removeMouseListener( this );
    inputBox.panel.detach( component );
    super.deactivate();
    running = false;
    // lastScore -1 keeps blank entries (name "", score 0) from matching while lastCodes is null.
    lastName = ""; lastScore = -1; lastCodes = null;
  }

  public void stop() {
    super.stop();
  }
  /**
   * Tests if the cell holds the latest submitted score on the current page
   * @param row the row index
   * @param column the column index
   */
  public boolean isLatestScore( int row, int column ) {
    ScoreEntry entry = previousEntries[ row ][ column ];
    boolean onPage = false;
    // Before any submission lastName is null, so equals never matches and lastCodes is not read.
    if ( entry.getName().equals( lastName ) && entry.getScore() == lastScore ) {
      // A score repeated across adjacent columns is marked only in its first column.
      if ( column > 0 ) {
        ScoreEntry previous = previousEntries[ row ][ column - 1 ];
        if ( previous.getName().equals( lastName ) && previous.getScore() == lastScore )
          return false;
      }
      for (int i = 0; i < lastCodes.length; i++)
        if ( lastCodes[ i ] == page )
          onPage = true;
      if ( onPage )
        return true;
      return false;
    }
    return false;
  }
  
  public boolean accepts( int key )
  {
    if ( keyFilter != null )
      return keyFilter.accepts( key );
    else
      return true;
  }
  
  public synchronized void update() {
    if ( inputBox.open && inputBox.panel.submitted ) {
      String nameInput = inputBox.panel.getText().trim();
      inputBox.hide();
      reader.addScores( pendingCodes, pendingScore, nameInput, pendingName );
      lastName = nameInput; lastScore = pendingScore;
      // The codes are copied so later changes to the caller's array don't move the highlight.
      lastCodes = new int[ pendingCodes.length ];
      for (int i = 0; i < lastCodes.length; i++)
        lastCodes[ i ] = pendingCodes[ i ];
      reader.clearCache();
      refreshEntries();
      // Undoes the pause that activate sets while the box is open.
      resume();
    }
    // The background is redrawn into overlay every tick, before super.update copies overlay to the
    // component.
    if (overlay != null) {
      Graphics2D g = overlay.createGraphics();
      try {
        background.draw( g );
      } finally {
        g.dispose();
      }
    }
    if ( repaintTarget != null )
      repaintTarget.repaint( this );
    super.update();
  }
  
  /**
   * This overloads render(Graphics) rather than overriding it; a call through a Graphics-typed
   * reference reaches only the base version.
   */
  public void render( Graphics2D graph ) {

    super.render( graph );
    // CellPainter.paint gets no Graphics, so painters can fetch this one through getPaintGraphics.
    graphics = graph;
    
    if ( listEnabled ) {
      if ( running )
        for (int y = 0; y < Paging.visibleRows( rows ); y++)
          for (int x = 0; x < columns; x++)
            for ( int j = 0; j < hoverListeners.size(); j++ )
              ((CellPainter) hoverListeners.get( j )).paint( y, x );
      if ( inputBox.shown )
        inputBox.paint( graph );
    }
  }

  public void mouseClicked( MouseEvent arg0 ) {
    if ( suspended )
      return;
    // Every cell under the point notifies all click handlers, and overlapping cell bounds each
    // fire.
    for (int y = 0; y < Paging.visibleRows( rows ); y++)
      for (int x = 0; x < columns; x++) {
        boolean match = false;
        for ( int j = 0; j < hoverListeners.size(); j++ ) {
          CellPainter painter = ((CellPainter) hoverListeners.get( j ));
          if ( painter.cellBounds( y, x ).contains( arg0.getPoint() ) )
            match = true;
        }
        if ( match )
          for ( int j = 0; j < clickListeners.size(); j++ )
            ((CellEventHandler) clickListeners.get( j )).onCellClick( y, x );
      }
    
  }
  
  public void mouseMoved( MouseEvent e ) {
    if ( suspended )
      return;
    int newX = -1, rowColumn = hoverColumn;
    int rowRow = hoverRow;
    boolean hovering = false;
    for (int y = 0; y < Paging.visibleRows( rows ); y++)
      for (int x = 0; x < columns; x++) {
        boolean inside = false;
        for ( int j = 0; j < hoverListeners.size(); j++ ) {
          CellPainter painter = ((CellPainter) hoverListeners.get( j ));
          if ( painter.cellBounds( y, x ).contains( e.getPoint() ) ) {
            inside = true;
            hovering = true;
          }
        }
        
        // With no click listeners change stays false, so hoverRow and hoverColumn never move.
        boolean change = false;
        for ( int j = 0; j < clickListeners.size(); j++ ) {
          if ( inside && (hoverColumn != x || hoverRow != y) ) {
            // Each handler first hears the old cell leave, then the new one enter.
            if ( hoverColumn != -1 && hoverRow != -1 )
              ((CellEventHandler) clickListeners.get( j )).onCellEvent( hoverRow, hoverColumn, false );
            ((CellEventHandler) clickListeners.get( j )).onCellEvent( y, x, true );
            change = true;
          }
        }
        if ( change ) {
          hoverColumn = x; hoverRow = y;
        }
      }
    // Leaving all cells sends one final leave event and resets the hover to -1, -1.
    if ( !hovering )  {
      if ( hoverColumn != -1 && hoverRow != -1 )
        for ( int j = 0; j < clickListeners.size(); j++ )
          ((CellEventHandler) clickListeners.get( j )).onCellEvent( hoverRow, hoverColumn, false );
      hoverColumn = -1; hoverRow = -1;
    }
  }
  
  public void mouseDragged( MouseEvent arg0 ) {
    mouseMoved( arg0 );
  }
  
  public void mouseEntered( MouseEvent arg0 ) {
    
  }

  public void mouseExited( MouseEvent arg0 ) {

  }
  
  public void mousePressed( MouseEvent arg0 ) {
    
  }
  
  public void mouseReleased( MouseEvent arg0 ) {
    
  }

  public void keyTyped( KeyEvent e ) {
    
    if ( !inputBox.open )
      super.keyTyped( e );
  }
  
  public void keyReleased( KeyEvent e ) {    
    if ( !inputBox.open )
      super.keyReleased( e );
  }
  
  public void keyPressed( KeyEvent e ) {      
    // While the input box is open, keys are left to the input panel, which is attached separately.
    if ( !inputBox.open ) {
      super.keyPressed( e );
      // Plus and minus cycle pages with wraparound; with 3 pages, minus from page 0 gives (0 + 3 -
      // 1) % 3 = 2.
      if (e.getKeyCode() == KeyEvent.VK_PLUS)
        setPage( (getPage() + 1) % pageCount );
      else if (e.getKeyCode() == KeyEvent.VK_MINUS)
        setPage( (getPage() + pageCount - 1) % pageCount );
    }
  }

  /**
   * Starts updating this menu in a background thread
   * @param increase unused
   */
  public void startRefresh( boolean increase ) {
    // Runs update every 20 ms on a new thread until finishRefresh.
    repainter.start();
    viewState = 2;    
  }
  
  public void finishRefresh() {
    repainter.stop();
    // viewState stays 2 while the input box is open, otherwise it returns to 1.
    if ( inputBox.open )
      viewState = 2;
    else
      viewState = 1;
  }
  
  public Graphics2D getPaintGraphics() {
    return graphics;
  }

  /**
   * Called by painters before drawing a cell; sets no clip, so painters may draw outside the cell.
   */
  public void prepareCell( int row, int column ) {
  }
  
}
