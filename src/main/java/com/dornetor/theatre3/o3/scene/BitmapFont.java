/*
 * Builds a texture-backed font in one of two ways and lays strings out as Sprite trees. In the
 * first, every character of a charset is drawn once into a grid of glyph cells (createGlyphs), and
 * text is placed glyph by glyph (layoutAligned, placeGlyphs). In the second, a copy of the font
 * draws the whole wrapped string, one TextBox per tab-separated piece, into a texture sized for it
 * (layoutWrapped). Both ways share one sequence: size textureSize, create the scratch image,
 * create a render pass, draw the labels, then uploadTexture. That upload also drops the scratch
 * image. wrapLines breaks the text into rows first, measuring with the glyphs when a charset
 * exists and with font metrics when it does not.
 */
package com.dornetor.theatre3.o3.scene;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.graphics.renderer.Model;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.graphics.renderer.RendererFactory;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.graphics.renderer.TextureCache;
import com.dornetor.theatre3.loading.ImageLoader;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.text.FontText;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;

/**
 * Bitmap font that renders its charset into a glyph texture and lays out text
 * as sprites, either from the shared glyphs or from a texture made for the text.
 */

public class BitmapFont extends FontText {

	/**
	 * Static switches that layout checks in order: splitVariants wins over useTextureFont, and if
	 * neither applies, or the texture path fails, the per-glyph path is used.
	 */
	public static boolean splitVariants = false;
	public static boolean useTextureFont = true;
	
	/**
	 * Set once glyphs exist; layoutAligned returns an empty sprite while it is false.
	 */
	public boolean textReady = false;
	public Vector2 textureSize = null;
	public Vector2 cellSize = null;
	public String fontName = null;
	protected Label [] glyphs = null;
	protected Model renderPass = null;
	protected String charset = null;

	/**
	 * Tab stops, indexed by tab number within a line; layoutText replaces this with the slider's
	 * offsets.
	 */
	public float [] padding = {0,0,0,0,0};

	public static boolean useCache = false;

	/**
	 * Both derived constructors force this to false, so only a font built by the main constructor
	 * can use the texture cache.
	 */
	public boolean cacheable = false;
	
	public static boolean filterLinear = false;
	public static boolean filterMipmap = false;
	
	protected RendererFactory renderFactory = null;

	public final static int [] alignment = {0,2};

	private float lineSpacing = 0;
	
	private BufferedImage scratchImage = null;
	
	public Graphics graphics = null;

	/**
	 * 
	 * @param	renderFactory	factory for the render pass and the glyph texture
	 * @param	fontname		font name
	 * @param	cellSize		size of a glyph cell in the texture
	 * @param	charSet			which chars to create glyphs for
	 */
	public BitmapFont(Component component,RendererFactory renderFactory,String fontname, int size,
			boolean bold, boolean italic, boolean antiAliasFont,
			Vector2 cellSize, String charSet,
			Color bgColor,Color fgColor,Vector2 off,Vector2 scale) {
	
		super(component,fontname,size,bold,italic,antiAliasFont,bgColor,fgColor,off,scale);
		this.renderFactory = renderFactory;
		this.cellSize = cellSize;

		// Must be computed before initGlyphs, because createScratchImage sizes the image from
		// textureSize.
		this.textureSize = computeTextureSize(charSet,cellSize);
		
		fontName = fontname;
		charset = charSet;

		initGlyphs(charSet);
	}

	public BitmapFont(BitmapFont baseFont, String variation) {
		super(baseFont);
		// The suffix gives the variant a cache key distinct from its base font.
		fontName = new StringBuffer(String.valueOf(baseFont.fontName)).append("_variation_").append(variation).toString();
		cellSize = baseFont.cellSize;
		textureSize = computeTextureSize(variation,cellSize);
		renderFactory = baseFont.renderFactory;
		// The array is shared by reference, so later writes through layoutText on either font are
		// seen by both.
		padding = baseFont.padding;
		charset = variation;
		cacheable = false;
		textReady = false;
		initGlyphs(variation);
	}
	
	/**
	 * Builds a font with no glyphs and a null charset, so wrapLines measures with font metrics;
	 * used only for the texture-per-string path, which sets textureSize itself.
	 */
	public BitmapFont(BitmapFont baseFont) {
		super(baseFont);
		fontName = baseFont.fontName;
		cellSize = baseFont.cellSize;
		renderFactory = baseFont.renderFactory;
		padding = baseFont.padding;
		charset = null;
		cacheable = false;
		textReady = false;
	}

	/**
	 * Returns the first size, scanning heights 32..1024 and widths 128..1024 by doubling, whose
	 * cell grid holds more cells than there are chars. With 32x32 cells and 95 chars, heights 32
	 * and 64 hold at most 64 cells, and height 128 reaches 128 cells at width 1024, giving
	 * 1024x128. The strict comparison keeps one cell spare, so createGlyphs' wrap after the last
	 * char never reaches the throw.
	 */
	public Vector2 computeTextureSize(String charSet, Vector2 cellSize2) {
		Vector2 theSize = new Vector2(1024,1024);
		float charCount = charSet.length();		
		for (int y=32;y<=1024;y*=2) for (int x=128;x<=1024;x*=2) {
			if (charCount<((x/cellSize2.x)*(y/cellSize2.y))) {
				theSize = new Vector2(x,y);
				return theSize;
			}
		}
		Log.info("WARNING: Maximum font texturesize (1024x1024) is not enought for charset, please remove characters.");
		return theSize;
	}

	/**
	 * Missing or short padding counts as a zero tab stop.
	 */
	public float paddingAt(int i) {
		if (padding==null) return 0;
		if (padding.length<=i) return 0;
		return padding[i];
	}

	
	private void initGlyphs(String variation) {
		glyphs = createGlyphs(variation);
		textReady = true;
	}

	/**
	 * Splits on tabs and keeps empty pieces: "a\t\tb" gives ["a","","b"], and a trailing tab gives
	 * a trailing "".
	 */
	private String[] splitTabs(String text) {
		
		String[] mc = new String[32];		
		int num = 0;
		int pos = 0;
		String delim = "\t";
		int index;
		
		do {			
			index = text.indexOf(delim, pos);
			mc[num] = "";
			if(index != -1) mc[num] = text.substring(pos, index);
			else mc[num] = text.substring(pos);
			pos = index + 1;
			num++;
		} while(index != -1);
		
		String [] mc2 = new String[num];
		for(int i = 0; i < num; i++) mc2[i] = mc[i];
		return mc2;
	}
	
	
	/**
	 * Draws the whole wrapped text into one texture sized for it, and returns null when that would
	 * exceed 2048 in either direction.
	 */
	private Sprite layoutWrapped(String text, float width, int maxRows, Vector4 scale, Vector4 off, int[] alignment, float lineSpacing, float deltaX, int count) {
	
		String lines [] = wrapLines(text,width,maxRows,scale,deltaX);
		float max =0;
		float w = 0; 
		int numCh = 0;
		
		textureSize = new Vector2(0,0);

		//find the longest line and set texture size
		for (int i=0; i<lines.length; i++) {
		
			if (lines[i]==null) continue;

			w = 0;
			// w is a float, so the running width keeps fractions of each character,
			// fractional deltaX included.
			for(int j=0; j<lines[i].length(); j++) {
				w += (getStringWidth(lines[i].substring(j,j+1)) + deltaX);
			}
			if(w>max) {
				max = w;
				numCh = lines[i].length();
			}
		}

		// Height is one cell per row; width is the widest row measured above.
		textureSize.y = cellSize.y * lines.length;
		textureSize.x = max;
		
		float realfontTextureScale = (textureSize.x/cellSize.x)*scale.x;
		
		// round the texture size up to powers of two
		int texWidth;
		for (texWidth=32; texWidth<textureSize.x; texWidth*=2) {
		}
		// For example, a widest row of 300 and three rows of 32-high cells give 512x128.
		textureSize.x = texWidth;
		
		int texHeight;
		for (texHeight=32; texHeight<textureSize.y; texHeight*=2) {
		}
		textureSize.y = texHeight;
		
		if (textureSize.x>2048 || textureSize.y>2048) {
			Log.info("Texture size is " + textureSize.toString());
			Log.info("string is " + text);
			Log.info("WARNING: Maximum font texturesize (2048x2048) is not enought for strings texture");
			return null;
		}
		
		// The scratch image has to be recreated here, after textureSize has its final value.
		createScratchImage();
		com.dornetor.theatre3.mesh.Model model 	= new com.dornetor.theatre3.mesh.Model(lines.length,renderFactory);
		renderPass									= createRenderPass(model);
		Vector4	offset							= new Vector4(0,0,0,0);
		Vector2 pen								= new Vector2(0,0);
		Sprite aggr								= new Sprite(renderPass);		
		float[] strWidths 						= new float[32];
		TextBox[] mcs							= new TextBox[32];
		String[] strings						=null;
		for (int i=0;i<lines.length;i++) {
		
			if (lines[i]==null) continue;

			strings = splitTabs(lines[i]);			
			pen.x = 0;
			
			for(int j=0; j < strings.length; j++){											
				strWidths[j] = (getStringWidth(strings[j]) + (deltaX*strings[j].length())) * scale.y / cellSize.x;				
				mcs[j] = new TextBox(model,this,i,strings[j],pen,deltaX);
				// The next tab piece is drawn where the previous box ends, its right edge scaled
				// by the texture width.
				pen.x = mcs[j].right * textureSize.x; 
			}
			
			// Count 0 lays pieces from the left, adding padding after each. Count 1 starts at
			// width and walks the pieces backwards, ending each piece at the current offset and
			// stepping left by padding in reverse order.
			switch(count) {
				case 0: {					
					offset.x = 0;
					for(int j=0; j<strings.length; j++){
						aggr.addChild(offset,mcs[j],scale,off);
						offset.x += paddingAt(j);						
					}
					break;
				}
				case 1: {					
					offset.x = width;
					int idx = 0;
					for(int j=strings.length-1; j>=0; j--){
						float tmp = offset.x;
						offset.x -= mcs[j].scale.x*scale.x;
						aggr.addChild(offset,mcs[j],scale,off);
						offset.x = tmp;
						offset.x -= paddingAt(idx);
						idx++;
					}
				}
			}
																				
			if (mcs[0]!=null) {
				// The pen in the texture advances by the field lineSpacing, while the sprite
				// offset advances by the lineSpacing parameter.
				pen.y += cellSize.y+this.lineSpacing;
				offset.y -= (mcs[0].scale.y*scale.y+lineSpacing );
			}

		}
		
		uploadTexture(model,renderPass);
		
		return aggr;
		
	}

	/**
	 * Draws one Label per char into cells left to right, wrapping to a new row at the texture
	 * width; glyph i matches charset position i.
	 */
	private Label [] createGlyphs(String variation) {

		createScratchImage();

		com.dornetor.theatre3.mesh.Model model 	= new com.dornetor.theatre3.mesh.Model(variation.length(),renderFactory);
		Label [] glyphs 						= new Label[variation.length()];
		Vector2 pen								= new Vector2(0,0);

		renderPass								= createRenderPass(model);

		for (int i=0;i<variation.length();i++) {

			glyphs[i] = new Label(
				model,
				this,
				i,
				Character.toString(variation.charAt(i)),
				pen
			);
			pen.x += cellSize.x;
			if (pen.x>=textureSize.x) {
				pen.x = 0;
				pen.y += cellSize.y;

				if (pen.y>=textureSize.y) {
					throw new RuntimeException("Texturesize "+textureSize+" is not big enought for charset specified, please specify larger texturesize. (power of 2)");
				}
			}
		}

		// Debug aid that shows the rendered glyph sheet in an undecorated window.
		if (O3Settings.getBoolean("FONT_DEBUG_MODE")==true) {
			Frame g1 = new Frame(fontName);
			g1.setBounds(10,610,scratchImage.getWidth(),scratchImage.getHeight());
			g1.setUndecorated(true);
			g1.setVisible(true);
			g1.getGraphics().setColor(Color.BLACK);
			g1.getGraphics().fillRect(0,0,scratchImage.getWidth(),scratchImage.getHeight());
			g1.getGraphics().drawImage(scratchImage,0,0,g1);
		}

		uploadTexture(model,renderPass);

		return glyphs;

	}
	



	/**
	 * Sums glyph widths in glyph units. A space outside the charset adds the full width of glyph
	 * 0, and a tab sets the total to the next tab stop.
	 */
	public float measureWidth(String text) {

		float width = 0;
		int tabCount = 0;
		
		for (int i=0;i<text.length();i++) {
			char c = text.charAt(i);
			int k = charset.indexOf(c); 
			if (k!=-1) {
				width += glyphs[k].scale.x;
			} else {
				if(c == ' ') {
					width += glyphs[0].scale.x;					
				} else {
					if(c == '\t') {
						width = paddingAt(tabCount++);
					}
				}
			}
		}

		return  width;
	}

	public float getLineHeight() {
		// Needs glyphs built; a font from the copy constructor has none.
		return glyphs[0].scale.y;
	}

	public Sprite layoutText(String text, Slider slider) {

		// The slider's offsets become the tab stops before layout runs.
		this.padding = slider.getOffsets();
		return layout(
			text,
			slider.getWidth(),
			slider.getSteps(),
			slider.getScale(),
			slider.getStartPoint(),
			slider.getRegions(),
			slider.getDeltaY(),
			slider.getDeltaX(),
			slider.getCount()
		);

	}

	/**
	 * 
	 * @param	text		string to output
	 * @param	width		width of the maximum row width
	 * @param	maxRows		maximum rows of the text
	 * @param	scale		text scaling
	 * @param	off		text offset in world
	 * @param 	alignment		which aligment to use
	 * @param 	lineSpacing		space in pixels between lines, can be negative
	 * @return Sprite
	 */

	public Sprite layout(
		String text, float width, int maxRows, Vector4 scale,
		Vector4 off, int [] alignment, float lineSpacing, float deltaX, int count
	) {

		if (BitmapFont.splitVariants) {
			BitmapFont variant = new BitmapFont(this,getUniqueChars(text));
			Sprite layout = variant.layoutAligned(text, width, maxRows, scale, off, alignment, lineSpacing, deltaX);
			if (BitmapFont.splitVariants) layout.dirty = true;
			return layout;
		}

		if(useTextureFont) {			
			
			// A glyph-less copy is used, so drawing the string does not replace this font's render
			// pass or glyphs.
			BitmapFont variant = new BitmapFont(this);		
			
			Sprite layout = variant.layoutWrapped(text, width, maxRows, scale, off, alignment, lineSpacing, deltaX, count);
			if(layout != null) {				
				layout.dirty = true;
				return layout;
			}
			Log.info("failed creating font");
		}
		
		// Reached when useTextureFont is off or layoutWrapped returned null.
		return layoutAligned(text, width, maxRows, scale, off, alignment, lineSpacing, deltaX);				
	}
	
	private Sprite layoutAligned( String text, float width, int maxRows, Vector4 scale,
		Vector4 off, int [] alignment, float lineSpacing, float deltaX
	) {
		Sprite aggr	= new Sprite(renderPass);

		if (!textReady) {
			return aggr;
		}
		String lines[] = wrapLines(text,width,maxRows,scale,deltaX);
		Vector4 pen = new Vector4();

		float blockHeight = 0;
		float lineHeight = 1;
		
		if (glyphs.length>0) {
			blockHeight = (glyphs[0].scale.y*scale.y+lineSpacing)*maxRows;
			lineHeight = glyphs[0].scale.y;
		}

		// vertical alignment of the text block
		if (alignment[1]==3) pen.y = -blockHeight+(glyphs[0].scale.y*scale.y+lineSpacing)*lines.length;
		else if (alignment[1]==4) pen.y = -blockHeight*0.5f + (glyphs[0].scale.y*scale.y+lineSpacing)*lines.length*0.5f;

		for (int i=0;i<lines.length;i++) {
		
			if (lines[i]==null) continue;

			// Code 1 starts each line at width minus its dry-run length so it ends at width; code
			// 4 does the same with half of each, centring on width/2.
			if (alignment[0]==1) {
				pen.x = width;
				Vector4 trim = new Vector4();
				placeGlyphs(null,lines[i],trim,scale,null,deltaX,true);
				pen.x -= trim.x;
			}
			else if (alignment[0]==4) {
				pen.x = width*0.5f;
				Vector4 trim = new Vector4();
				placeGlyphs(null,lines[i],trim,scale,null,deltaX,true);
				pen.x -= trim.x*0.5f;
			}

			placeGlyphs(aggr,lines[i],pen,scale,off,deltaX,false);
			pen.x = 0;
			pen.y -= lineHeight*scale.y+lineSpacing;
		}

		// The sprite's layer records the row count.
		aggr.layer = lines.length;

		return aggr;

	}

	/**
	 * Tokens keep their space and newline delimiters. A token that pushes the row past maxRowWidth
	 * starts the next row, unless it is the row's first counted token, so one overlong word stays
	 * put. Example: "ab cd" that overflows at "cd" gives ["ab ","cd"]. Tokens left after the last
	 * row are dropped.
	 */
	private String [] wrapLines(String text,float maxRowWidth,int maxRows,Vector4 scale,float deltaX) {

		Vector4 length = new Vector4();
		StringTokenizer st = new StringTokenizer(text," \n",true);
		String [] tmpLines = new String[maxRows];
		tmpLines[0] = "";
		int lines = 1;
		int numTokens = 0;
		for (int i=0;i<tmpLines.length;i++) {
			while(st.hasMoreElements()) {
				String token = st.nextToken();
				String s = tmpLines[i]+token;
				length.x = 0;
				if (charset!=null) placeGlyphs(null,s,length,scale,null,deltaX,true);
				else measureChars(null,s,length,scale,null,deltaX,true);
				numTokens++;				
				// line is full, the token starts the next line
				if (length.x>maxRowWidth && numTokens>1) {
					if (i<tmpLines.length-1) {
						// An overflowing space is dropped rather than starting the next row,
						// except when it is the final token.
						if (token.equals(" ") && st.hasMoreElements()) tmpLines[i+1] = "";
						else tmpLines[i+1] = token;
					}
					lines++;
					numTokens = 0;
					break;
				} else if (!token.equals("\n")) {
					tmpLines[i] = tmpLines[i]+token;
				} else {
					// newline
					if (i<tmpLines.length-1) tmpLines[i+1] = "";
					lines++;
					numTokens = 0;
					break;
				}
			}
		}

		if ( maxRows<lines ) {
			lines = maxRows;
		}

		String [] list = new String[lines];
		for (int i=0;i<list.length;i++) {
			list[i] = tmpLines[i];
		}
		tmpLines = null;

		return list;

	}









	/**
	 * Place each character of a string, or only measure it on a dry run.
	 *
	 * @param parent a sprite to add characters to, null on a dry run
	 * @param text to place
	 * @param pos the pen position, advanced past each character
	 * @param scale a scaling to use on each letter.
	 * @param off offset passed to each added letter
	 * @param deltaX extra spacing after each character
	 * @param dryrun only advance the pen, add nothing
	 */

	private void placeGlyphs(Sprite parent,String text,Vector4 pos,
		Vector4 scale,Vector4 off,float deltaX,boolean dryrun
	) {

		// A font with no glyphs measures everything as zero width.
		if (glyphs==null || glyphs.length==0) return;

		int tabValue = 0;
		
		for (int i=0;i<text.length();i++) {
			
			char c = text.charAt(i);
			int k = charset.indexOf(c);

			if (k!=-1) {
				if (!dryrun) {
					parent.addChild(pos,glyphs[k],scale,off);
				}				
				pos.x += glyphs[k].scale.x*scale.x+deltaX;								
				if (this.style.charOffset != null) {
					pos.x -= this.style.charOffset.x/cellSize.x*scale.x;
				}
			} else {
				if(c == ' ') {
					// A space outside the charset advances half a glyph-0 width; a tab jumps
					// absolutely to the next tab stop; any other unknown char is skipped.
					pos.x += glyphs[0].scale.x*0.5f * scale.x + deltaX;					
				} else {
					if(c == '\t') {
						pos.x = paddingAt(tabValue++);
					}
				}
			}			
			
		}

	}
	
	private void measureChars(
		Sprite parent, String text, Vector4 pos,
		Vector4 scale, Vector4 off, float deltaX, boolean dryrun
	) {
		
		int tabValue = 0;
		
		float width;
		
		for(int i = 0; i < text.length(); i++) {
			
			// The width comes from font metrics, normalised by cell width to match glyph units;
			// only pos.x is changed.
			width = getStringWidth(text.substring(i,i+1)) / cellSize.x;			
			pos.x += width * scale.x + deltaX;
			
			if(this.style.charOffset != null) {
				pos.x -= this.style.charOffset.x / cellSize.x * scale.x;
			}
		}
	}
	

	private void createScratchImage() {
		scratchImage = ImageLoader.createBufferedImage(textureSize);
		// Replaced on every call, and the public graphics field follows the new image.
		graphics = scratchImage.createGraphics();
	}

	private Model createRenderPass(com.dornetor.theatre3.mesh.Model model) {

		Model renderPass = renderFactory.createScene();
		renderPass.setLoop(false);
		renderPass.setPriority(-1);
		// The static filter flags are passed straight to setCulling.
		renderPass.setCulling(filterLinear,filterMipmap);
		model.root.add(renderPass);
				
		return renderPass;

	}

	private void uploadTexture(com.dornetor.theatre3.mesh.Model model, Model renderPass) {

		Texture texture = null;

		// A cache hit reuses the stored texture and leaves the scratch image in place.
		if (useCache && cacheable) {
			texture = TextureCache.getTexture(fontName);
		}

		if (texture==null) {

			texture = renderFactory.createTexture(scratchImage);
			texture.setLinear(true);
			texture.setWrapS(true);
			((Renderer)renderFactory).queueTexture(texture);

			// Dropping the image means createScratchImage must run again before the next upload.
			graphics = null;
			scratchImage = null;

			if (useCache && cacheable) {
				TextureCache.putTexture(fontName,texture);
			}
		}
		
		// The same texture goes to both the mesh model's layers and the render pass's materials.
		model.addLayer(texture);
		renderPass.addMaterial(texture);


	}

}
