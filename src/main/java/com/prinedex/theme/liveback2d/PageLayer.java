/*
 * Represents one page of a scene. It loads its background, simple objects, components, triggers
 * and actions from a page or background element of the scheme, draws them scaled to the view, and
 * routes touches to objects, components and its Layer controller. A page goes through loadScheme,
 * bind, attach and detach, then releaseResources. Attach and detach start and stop objects and
 * components, register the page's ActiveCounter with the scene's RedrawScheduler, and pass on to a
 * linked page. While a transition is set the page draws through the Transition, and drawOld and
 * drawNew render this page and the linked page; replaceWithLinkedPage hands the linked page to a
 * complex scene.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;

import com.prinedex.theme.liveback2d.transition.Page;
import com.prinedex.theme.liveback2d.transition.Transition;
import com.prinedex.theme.liveback2d.trigger.ActionHost;
import com.prinedex.theme.liveback2d.trigger.Layer;
import com.prinedex.theme.liveback2d.trigger.SchemeHost;
import com.prinedex.theme.liveback2d.trigger.Trigger;
import com.prinedex.theme.liveback2d.util.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reports its position as 0,0 and its background's intrinsic size as its width and height, so
 * hosts see it as the full unscaled page.
 */
public final class PageLayer implements SchemeHost, Page{
    private Context context;
    private BitmapDrawable background = null;
    private ComponentContainer foreground = null;
    private LivebackManager2 simpleObjects = null;
    /**
     * The owning drawer. It is cast to LivebackHost to find the RedrawScheduler and checked for
     * CommonLivebackDrawer before linking or replacing pages.
     */
    private LivebackType scene = null;

    /**
     * Holds the page's name, state label, triggers and actions, and performs the controller side
     * of hit testing.
     */
    private Layer controller;
    private boolean attached = false;
	/**
	 * Set by bind; attachLinkedPage checks it so a linked page is bound only once.
	 */
	private boolean bound;
	/**
	 * Stored by fitToSize so drawNew can fit a linked page that was never sized to the same view.
	 */
	private int viewWidth;
	private int viewHeight;
    
    /**
     * Last quarter-scaled drag sent to the simple objects, kept so each move event sends only the
     * change since the previous one.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Raw down position used only for dragging simple objects, without touchOffsetX.
     */
    private float downX;
    private float downY;
    /**
     * Down position with touchOffsetX applied, in view pixels; getTouchX and getTouchY scale it
     * back.
     */
    private Point downPoint = new Point();
    private Point dragPoint = new Point();

    private PageLayer linkedPage;
    private Transition transition;
    private boolean transitionForward;
    /**
     * Added to every touch x before hit testing; y is never shifted.
     */
    private float touchOffsetX;
    
    /**
     * Set by fitToSize in both branches; drawNew fits a linked page only while this is false.
     */
    boolean scaled;
    float scaleX;
    float scaleY;
    
    
    ActiveCounter activeCounter;
    

    /**
     * For a complex scene the controller is parented to the scene's current target layer.
     */
    public PageLayer(Context context, LivebackType engine){
    	
        this.context = context;
        scene = engine;
        
        bound = false;
        controller = new Layer(this);
        
        if (scene instanceof CommonLivebackDrawer) {
        	controller.setParent(((CommonLivebackDrawer) scene).getCurrentTarget());
        }
        
        background = null;
        foreground = null;
        simpleObjects = null;
        attached = false;
        lastX = 0;
        lastY = 0;
        linkedPage = null;
        transition = null;
        transitionForward = true;
        touchOffsetX = 0;
        
        scaled = false;
        scaleX = 1.0f;
        scaleY = 1.0f;
        
        activeCounter = new ActiveCounter();
    }
    
    
    /**
     * Scales the canvas by scaleX and scaleY, so a background drawn at 0,0 at its intrinsic size
     * fills the view after fitToSize. Objects and then components draw on top, all inside one save
     * and restore. A background must be loaded before this runs.
     */
    private void drawSelf(final Canvas canvas, final Paint paint) {
    	
    	canvas.save();
    	
    	canvas.scale(scaleX, scaleY);
    	
        final Bitmap bitmap = background.getBitmap();
        canvas.drawBitmap(bitmap, 0, 0, paint);

        if (simpleObjects != null) {
        	simpleObjects.draw(canvas, paint);
        }
        if (foreground != null) {
        	foreground.draw(canvas, paint);
        }
        
        canvas.restore();
        
    }
    
    /**
     * Draws nothing until attached. While a transition is set and the linked page is another page,
     * the transition draws instead of this page.
     */
    public final void draw(final Canvas canvas, final Paint paint){
        if(!attached)
            return;
        
        if (transition != null && linkedPage != this) {
        	transition.draw(canvas, this, transitionForward, paint);
        } 
        else {
        	drawSelf(canvas, paint);
        }
    }

    
    /**
     * Reads from the current event until the end tag that closes the first page or background
     * element, keeping a list of open page and background tags to check nesting. Object,
     * simpleObject, trigger, action and component elements are handed to their own loaders. Any
     * other tag, a mismatched end tag or a missing resource returns the logged error result.
     */
    public final boolean loadScheme(final XmlPullParser xmlParser, final ThemePackage pkg){
    	
    	
    	final ArrayList<String> tagList = new ArrayList<String>();
    	
    	try {
			while (true) {
			    // The event is read before next is called, so the first pass handles the start tag
			    // the caller left the parser on.
			    int event = xmlParser.getEventType();
			    final String tag = xmlParser.getName();
			    if (event == XmlPullParser.START_TAG) {
			        if (tag.equals("background")) {
			            // A background must carry exactly one attribute, src, naming a drawable in
			            // the package.
			            if (xmlParser.getAttributeCount() != 1) {
			                return LivebackLog.logErrorAtLine("incorrect attribute count", xmlParser.getLineNumber());
			            }
			            
			            final String attrName = xmlParser.getAttributeName(0);
			            if (attrName.equals("src")) {
			                final String filePath = xmlParser.getAttributeValue(0);
			                final BitmapDrawable image = (BitmapDrawable) pkg.loadDrawable(filePath, false);
			                if (image != null) {
			                    image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
			                    background = image;
	                            
	                            Log.i("LivebackScheme", "[Page.loadScheme]<" + tag + ">"); //$NON-NLS-1$ //$NON-NLS-2$
	                            tagList.add(tag);
			                } else {
			                    return LivebackLog.logErrorAtLine("resource not found " + filePath, xmlParser.getLineNumber());
			                }

						} else {
			                return LivebackLog.logErrorAtLine("invalid scheme", xmlParser.getLineNumber());
			            }
			        } else if (tag.equals("object") || tag.equals("simpleObject")) {
			        	// The innermost open page or background is the parent, and only those two
			        	// may hold objects.
			        	final String str = tagList.get(tagList.size() - 1);
			        	if (str.equals("background") || str.equals("page")) {
			        		if (simpleObjects == null) {
			        			simpleObjects = new LivebackManager2(context, this);
			        		}
			                if (!simpleObjects.loadItem(xmlParser, pkg)) {
			                    return false;
			                }
	                        

			        	} else {
			            	return LivebackLog.logErrorAtLine("invalid scheme", xmlParser.getLineNumber());
			            }
			        } else if (tag.equals("page")) {
			            // read name, src and state
			            
			            final int attrCount = xmlParser.getAttributeCount();
			            // name sets the controller's name, src loads the background and state sets
			            // its label; any other attribute fails. A nested background element read
			            // later replaces a background loaded from src.
			            for (int i = 0; i < attrCount; ++i) {
						    final String attrName = xmlParser.getAttributeName(i);
						    final String attrValue = xmlParser.getAttributeValue(i);
			            	if (attrName.equals("name")) {
							    controller.setName(attrValue);
								
							} else if(attrName.equals("src")) {
			                    final BitmapDrawable file = (BitmapDrawable) pkg.loadDrawable(attrValue, false);
			                    if (file != null) {
			                        file.setBounds(0, 0, file.getIntrinsicWidth(),
			                                file.getIntrinsicHeight());
			                        background = file;
			                    } else {
			                        return LivebackLog.logErrorAtLine("resource not found " + attrValue, xmlParser.getLineNumber());
			                    }
							} else if (attrName.equals("state")) {
								controller.setLabel(attrValue);
								
							} else {
			                    return LivebackLog.logErrorAtLine("unknown attribute", xmlParser.getLineNumber());
			                }
			            }
	                    Log.i("LivebackScheme", "[Page.loadScheme]<" + tag + ">"); //$NON-NLS-1$ //$NON-NLS-2$
	                    tagList.add(tag);

			        } else if(Trigger.isTriggerType(tag)) {
    					final String str = tagList.get(tagList.size() - 1); // 트리거의 상위 태그는 항상 page
    					if (!str.equals("page")) {
			            	return LivebackLog.logErrorAtLine("invalid scheme", xmlParser.getLineNumber());
    					}
    					
    					if (!controller.parseFromXml(xmlParser, pkg)) {
                        	return false;
			        	}
			            
			        } else if (tag.equals("action")) {
    					final String str = tagList.get(tagList.size() - 1); // 액션의 상위 태그는 항상 page
    					if (!str.equals("page")) {
			            	return LivebackLog.logErrorAtLine("invalid scheme", xmlParser.getLineNumber());
    					}
    					
    					if (!controller.parseFromXml(xmlParser, pkg)) {
                        	return false;
			        	}
			            
			        } else if (Component.isKnownType(tag)) {
    					String str = tagList.get(tagList.size() - 1);
    					if (!str.equals("page") && !str.equals("background")) {
			            	return LivebackLog.logErrorAtLine("invalid scheme", xmlParser.getLineNumber());
    					}

    					if (foreground == null) {
    						foreground = new ComponentContainer(context, this);
    					}
			        	
    					if (!foreground.loadComponent(xmlParser, pkg)) {
                        	return false;
			        	}
                        
			        }
			        else {
			            return LivebackLog.logErrorAtLine("invalid scheme", xmlParser.getLineNumber());
			        }
	                
			    }
			    else if (event == XmlPullParser.END_TAG) {
			    	// An end tag must match the innermost open page or background. Closing either
			    	// kind ends the loop, even when an outer page is still open.
			    	final String str = tagList.get(tagList.size() - 1);
                    Log.i("LivebackScheme", "[Page.loadScheme]</" + xmlParser.getName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$

                    if (str.equals(xmlParser.getName())) {
				        tagList.remove(tagList.size() - 1);
				        if(str.equals("background") || str.equals("page"))
				            break;
			        }
			        else {
                        Log.i("LivebackScheme", "[Page.loadScheme]loadScheme : not match tag[" + str + "]!");
                        return LivebackLog.logErrorAtLine("invalid scheme", xmlParser.getLineNumber());
			        }
			    }
			    xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		} catch (IOException e) {
			e.printStackTrace();
			return LivebackLog.logError("unknown error");
		}
    	
    	tagList.clear();
    	
    	return true;
    }


	/**
	 * Binds objects, refreshes components and registers the controller's triggers, then marks the
	 * page bound.
	 */
	public final void bind() {
		if (simpleObjects != null) {
			simpleObjects.bindObjects();
		}
		
		if (foreground != null) {
			foreground.updateAll();
		}
		
		if (controller != null) {
			controller.registerTriggers();
		}
		
		bound = true;
	}
	
	/**
	 * While already attached, the first block is skipped. The first call registers the counter,
	 * starts objects and components, attaches a linked page other than this one and activates the
	 * controller. With animate set, every call also asks the counter's owner to refresh.
	 */
	public final void attach(boolean animate) {
       if(!attached){
           
        	RedrawScheduler scheduler = RedrawScheduler.getInstance((LivebackHost) scene);
        	if (scheduler != null) {
            	scheduler.register(activeCounter);
        	}
            
        	if(simpleObjects != null){
        	    simpleObjects.start();
        	}
        	
        	if (foreground != null) {
        		foreground.start();
        	}
        	
        	if (linkedPage != null && linkedPage != this) {
        		linkedPage.attach(animate);
        	}
        	
        	if (controller != null) {
        		controller.activate();
        	}

        	attached = true;
        }

       if (animate) {
           if (scene != null) {
        	    if (activeCounter != null && activeCounter.owner != null) {
        	    	activeCounter.owner.refresh();
        	    }
           }
       }
    }
	   
	/**
	 * Undoes attach in the same order and also detaches a linked page other than this one; a page
	 * that is not attached is left alone.
	 */
	public final void detach() {
        if (attached) {
        	RedrawScheduler scheduler = RedrawScheduler.getInstance((LivebackHost) scene);
        	if (scheduler != null) {
            	scheduler.unregister(activeCounter);
        	}
        	
        	if (simpleObjects != null) {
        		simpleObjects.stop();
        	}
        	
        	if (foreground != null) {
        		foreground.stop();
        	}
        	
        	if (linkedPage != null && linkedPage != this) {
        		linkedPage.detach();
        	}
        	
        	if (controller != null) {
        		controller.deactivate();
        	}
        	
        	attached = false;
        }
    }
	
	
	final boolean isAttached() {
		return attached;
	}
	   
	/**
	 * Drops objects, components and the background reference but keeps the controller object after
	 * releasing it. The background's callback is cleared first, so a background must be present.
	 */
	public final void releaseResources() {
        if (simpleObjects != null) {
            simpleObjects.dispose();
            simpleObjects = null;
        }
		
        if (foreground != null) {
        	foreground.destroy();
        	foreground = null;
        }
        
        if (controller != null) {
        	controller.release();
        }
        
        background.setCallback(null);
        background = null;
    }


	/**
	 * Example: a 720x1280 background in a 1080x1920 view gives scaleX and scaleY of 1.5; equal
	 * sizes give 1.
	 */
	final void fitToSize(int width, int height) {
	    viewWidth = width;
	    viewHeight = height;
	    final BitmapDrawable buffer = background;
	    final int w = buffer.getIntrinsicWidth();
	    final int h = buffer.getIntrinsicHeight();
	    if (w == width && h == height) {
			scaleX = 1.0f;
			scaleY = 1.0f;
			scaled = true;
		} 
	    else {
			scaleX = (float) width / (float) w;
			scaleY = (float) height / (float) h;
			scaled = true;
		}
	}
    
	private void cancelDrag() {
		if (simpleObjects != null) {
			simpleObjects.resetOffsets();
		}
	}
	
	private void dragBy(int deltaX, int deltaY) {
		if (simpleObjects != null) {
			simpleObjects.dragBy(deltaX, deltaY);
		}
    }
	
	
	/**
	 * Ignores touches until attached and while a transition is set. Down, up and move are
	 * hit-tested by the controller, whose result is returned; objects and components see only down
	 * and up.
	 */
	public final boolean onTouch(MotionEvent event) {
		boolean result = false;
		int currentX = 0;
   		int currentY = 0;

        if (!attached || transition != null) {
            return false;
        }

        int action = event.getAction();
        if (simpleObjects != null) {
	        if (action == MotionEvent.ACTION_DOWN) {
	        	downX = event.getX();
	        	downY = event.getY();
	        	
	        	// Reset so the first move sends its full quarter distance as the delta.
	        	lastX = 0;
	        	lastY = 0;
	        } else if (action == MotionEvent.ACTION_MOVE) {
				// Example: moving 37 px from the down point gives 37 >> 2 = 9, and a later 45 px
				// gives 11, a delta of 2. The arithmetic shift rounds down, so -5 gives -2.
				currentX = ((int)(event.getX() - downX)) >> 2; // 이동량을 1/4로 줄인다
				currentY = ((int)(event.getY() - downY)) >> 2;
				int deltaX = currentX - lastX;
				int deltaY = currentY - lastY;
				
				simpleObjects.dragBy(deltaX, deltaY);
				
				lastX = currentX;
				lastY = currentY;
	        } else if(action == MotionEvent.ACTION_UP) {
	        	lastX = 0;
	        	lastY = 0;
	        	
	        	// Releasing resets the drag offsets of the objects.
	        	simpleObjects.resetOffsets();
			}
        }

		int x = (int)(event.getX() + touchOffsetX);
		int y = (int)(event.getY());

        if (action == MotionEvent.ACTION_DOWN) {
			downPoint.x = x;
			downPoint.y = y;
		    
			if (simpleObjects != null) {
			    simpleObjects.hitTestExtended(action, x, y);
			}
			if (foreground != null) {
        		foreground.dispatchTouch(action, x, y);
        	}
			result = controller.hitTestWithId(action, x, y);
			
		}
		else if (action == MotionEvent.ACTION_UP) {
			if (x < 0) {
				x = 0;
			}
			// On release the point is clamped into the background bounds scaled to the view.
			if (x >= getWidth() * scaleX) {
				x = ((int) (getWidth() * scaleX)) - 1;
			}
			if (y < 0) {
				y = 0;
			}
			if (y >= getHeight() * scaleY) {
				y = ((int) (getHeight() * scaleY)) - 1;
			}
			
			if (simpleObjects != null) {
			    simpleObjects.hitTestExtended(action, x, y);
			}
			if (foreground != null) {
       			foreground.dispatchTouch(action, x, y);
       		}
			
			result = controller.hitTestWithId(action, x, y);
			
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			// The drag vector is kept relative to the down point and read back unscaled through
			// getTouchDeltaX and getTouchDeltaY.
			dragPoint.x = x - downPoint.x;
			dragPoint.y = y - downPoint.y;
			result = controller.hitTestWithId(action, x, y);
		}
	
		return result;
	}
	

	public final void flushPending() {
		if (simpleObjects != null) {
			simpleObjects.flushPending();
    	}
	}
	
	public final void updateObjects() {
		if (simpleObjects != null) {
			simpleObjects.updateObjects();
    	}
	}


    @Override
    public final void setState(final String label){
       if (controller != null)
        controller.setLabel(label);
    }
    
    @Override
    public final int getX() {
    	return 0;
    }
    
    @Override
    public final int getY() {
    	return 0;
    }
    
    @Override
	public final int getLeft() {
    	return 0;
	}
    
    @Override
	public final int getTop() {
    	return 0;
	}
    
    @Override
    public final float getScaleY() {
    	return scaleY;
    }
    
    @Override
	public final float getScaleX() {
    	return scaleX;
	}
    
	/**
	 * Converts the down point back to unscaled background coordinates: a down at x 300 with scaleX
	 * 1.5 gives 200.
	 */
	@Override
	public final int getTouchX() {
		return (int) (downPoint.x / scaleX);
	}
	
	@Override
	public final int getTouchY() {
		return (int) (downPoint.y / scaleY);
	}
	
	@Override
	public final int getTouchDeltaX() {
		return (int) (dragPoint.x / scaleX);
	}
	
	@Override
	public final int getTouchDeltaY() {
		return (int) (dragPoint.y / scaleY);
	}

	/**
	 * -1 means no background is loaded; the up-event clamp in onTouch uses this width.
	 */
	@Override
	public final int getWidth() {
		return (background == null) ? -1 : background.getIntrinsicWidth();
	}

	@Override
	public final int getHeight() {
		return (background == null) ? -1 : background.getIntrinsicHeight();
	}

	@Override
	public final String getText() {
		return null;
	}
	
	@Override
	public final void setLeft(int left) {
	
	}
	
	@Override
	public final void setTop(int top) {
		
	}
	
	@Override
	public final void setTriggerEnabled(String flag, boolean value) {
		if (controller != null) {
			controller.setTriggerEnabled(flag, value);
		}
	}
	
	@Override
	public final void setText(String text) {
	
	}
	
	
	@Override
	public final boolean isTriggerEnabled(String namespace) {
		if (controller != null) {
			return controller.isTriggerEnabled(namespace);
		} 
		else {
			return false;
		}
	}
	
	@Override
	public final Layer findTarget(String namespace) {
        if (controller != null) {
        	return controller.findElement(namespace);
        } 
        else {
        	return null;
        }
	}
	

	/**
	 * Resolves a layer by namespace and returns its screen, or null when the controller finds
	 * none.
	 */
	@Override
	public final ActionHost findChild(String namespace) {
        if (controller != null) {
        	Layer layer = controller.findElement(namespace);
        	if (layer != null) {
        		return layer.getScreen();
        	}
        }
    	return null;
	}
	
	@Override
	public final void setVisible(boolean visible) {
		
	}
	
	@Override
	public final boolean isVisible() {
		return true;
	}
	
	@Override
	public final Layer getCurrentTarget() {
		return controller;
	}
	
	/**
	 * Pausing, resuming and cancelling all delegate to the controller's task list.
	 */
	@Override
	public final void pauseAll() {
		if (controller != null) {
			controller.pauseTasks();
		}
	}
	
	@Override
	public final void resumeAll() {
		if (controller != null) {
			controller.resumeTasks();
		}
	}
	
	@Override
	public final void cancelAll() {
		if (controller != null) {
			controller.clearTasks();
		}
	}
	
	final void setTouchOffsetX(float offsetX) {
		touchOffsetX = offsetX;
	}

	
	public final void fireFocusTriggers() {
		controller.fireFocusTriggers();
	}
	
	
	/**
	 * Draws the linked page directly, first fitting it to this page's view size if it was never
	 * fitted; with no link nothing is drawn.
	 */
	@Override
	public final void drawNew(Canvas canvas, Paint paint) {
		
        if (linkedPage != null) {
        	PageLayer page = linkedPage;
        	if(!page.scaled) {
        		page.fitToSize(viewWidth, viewHeight);
        	}
        	page.drawSelf(canvas, paint);
        }
	}
	

	@Override
	public final void drawOld(Canvas canvas, Paint paint) {
		drawSelf(canvas, paint);
	}

	@Override
	public final Context getContext() {
		return context;
	}

	
	@Override
	public final void createObject(String name, int x, int y) {
		if (simpleObjects != null) {
			simpleObjects.createObjectAt(name, x, y);
		}
	}
	
	
	/**
	 * Only stores the values; draw and onTouch check transition, and replaceWithLinkedPage clears
	 * it.
	 */
	@Override
	public final void setTransition(Transition transition, boolean forward) {
		this.transition = transition;
		this.transitionForward = forward;
		
	}
	
	
	/**
	 * Only a complex scene can resolve the id. A failed lookup there leaves linkedPage null; other
	 * scenes leave it unchanged.
	 */
	@Override
	public final boolean linkPage(String id) {
		if (scene instanceof CommonLivebackDrawer) {
			linkedPage = ((CommonLivebackDrawer) scene).findPage(id);
			if (linkedPage != null) {
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	public final void attachLinkedPage() {
		if (attached) {
			PageLayer target = linkedPage;
			// Binds the linked page only once; bind marks it so later resets just attach it.
			// Requires a linked page.
			if (!target.bound) {
				target.bind();
			}
			
			// Passing true makes the linked page request a refresh even if it was already
			// attached.
			target.attach(true);
		}
	}
	
	/**
	 * Does nothing while detached, so pages that are not shown cause no redraws.
	 */
	@Override
	public final void requestRedraw() {
		if (attached && activeCounter != null) {
			if (activeCounter.owner != null) {
				activeCounter.owner.refresh();
			}
		}
	}
	
	
	/**
	 * Transition and link are cleared for every scene type, so later draw calls go back to
	 * drawSelf.
	 */
	@Override
	public final void replaceWithLinkedPage() {
		if (scene instanceof CommonLivebackDrawer) {
			CommonLivebackDrawer commonScene = (CommonLivebackDrawer) scene;
			if (linkedPage != null) {
				// The scene puts the linked page in this one's place before both transition and link
				// are cleared here.
				commonScene.replacePage(this, linkedPage);
			}
		}

	    transition = null;
	    linkedPage = null;
	}	
	
	
	/**
	 * Returns 0 when the page has no simple objects.
	 */
	@Override
	public final int countObjects(String name) {
		if (simpleObjects != null) {
			return simpleObjects.countObjectsNamed(name);
		} 
		else {
			return 0;
		}
	}
	
}
