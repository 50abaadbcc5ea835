/*
 * Finds web elements in a Selenium session, either by an explicit strategy or by trying strategies
 * in turn: control name through an injected inspector script, then id, name, CSS, XPath and link
 * text. Selectors joined with ">>>" are resolved through nested shadow roots by switching the
 * shared `context` field, which findElement resets to the driver on every call. Each lookup goes
 * through GXGetElementBy, which waits briefly, and getElementBy, which retries once after a
 * JavaScript scroll. Control and table lookups run the inspector script, read from a local file,
 * and pick the best match. getElementValue sets seekingValue so that a Control lookup also records
 * the control's value.
 */
package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Inspector.ControlNameFilterObject;
import Abstracta.GXtest.Webdriver.Inspector.ControlNameHelper;
import Abstracta.GXtest.Webdriver.Inspector.InspectorResult;
import Abstracta.GXtest.Webdriver.SearchOptions.SearchBy;
import Abstracta.GXtest.Webdriver.Utils.Browser;

import static Abstracta.GXtest.Webdriver.SearchOptions.createSearchOptions;
import static Abstracta.GXtest.Webdriver.Utils.convert;
import static Abstracta.GXtest.Webdriver.Utils.isNullOrEmpty;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.WebDriverWait;

public class ElementFinder
{
    /**
     * Decides whether the Id and Name fallbacks are tried: the selector must start with letters.
     * For example, "#main" fails the match because of its leading '#', so the fallback goes
     * straight to CSS.
     */
    private static final Pattern IdRegex = Pattern.compile("^[A-Za-z]+[\\w-:.]*$");
    private RemoteWebDriver driver;
    private Browser browser;
    /**
     * Search root used by findInContext. It is normally the driver, and a shadow root while a
     * ">>>" chain is being walked. It keeps the last shadow root until the next findElement or
     * updateDriver call.
     */
    private SearchContext context;
    /**
     * Holds the inspector script text once it has been read; an empty value means it has not been
     * loaded yet.
     */
    private String byControlNameJS = "";
    /**
     * Both values are in seconds; GXGetElementBy's internal wait always uses the implicit value.
     */
    private int explicitWaitTimeout = 10, implicitWaitTimeout = 2;
    /**
     * A side channel between getElementValue and findInContext: while this is true, a Control
     * lookup copies the inspector's value into `value`.
     */
    private boolean seekingValue = false;
    private String value = "";

    protected ElementFinder(RemoteWebDriver driver, Browser browser) {
        this.driver = driver;
        this.browser = browser;
        context = driver;
    }

    /**
     * The context is reset here as well, so a shadow root from the old session is never searched.
     */
    protected void updateDriver(RemoteWebDriver driver) {
        this.driver = driver;
        context = driver;
    }

    protected void setExplicitWaitTimeout(int seconds) {
        explicitWaitTimeout = seconds;
    }

    protected void setImplicitWaitTimeout(int seconds) {
        implicitWaitTimeout = seconds;
    }

    /**
     * A row of -1 means no row; it is passed through to the control filter.
     */
    protected WebElement find(SearchBy by, String selector) {
        return find(by, selector, -1);
    }

    protected WebElement find(SearchBy by, String selector, int row) {
        return findElement(createSearchOptions(by, selector, row));
    }

    protected WebElement findElement(SearchOptions options) {
        context = driver;            

    	// For example, "host>>>#inner" splits into "host" and "#inner": "host" is found, its
    	// shadow root becomes the context, and "#inner" is searched inside it. Each segment is
    	// resolved with SearchBy.Any and no row, whatever options.By and options.Row hold.
    	if(options.Selector.contains(">>>")){            
            String[] selectors = options.Selector.split(">>>");
            WebElement current = null;
        	int i = 0;
        	int len = selectors.length - 1;
        	for(String sel : selectors){
        		SearchOptions currentOpts = createSearchOptions(SearchBy.Any, sel);
        		current = getElementGeneric(currentOpts);
        		// Only segments before the last one are descended into; the last element found is
        		// returned as is.
        		if(i < len){
	        		context = current.getShadowRoot();
	        		if(context == null)
	        			throw new RuntimeException(String.format("Element %s='%s' is no parent of any shadow DOM", currentOpts.By, currentOpts.Selector));
        		}
        		i++;
        	}
        	return current;
        }else {
        	return getElementGeneric(options);
        }
    }

	private WebElement getElementGeneric(SearchOptions options) {
		// An explicit strategy skips every fallback.
		if(options.By != SearchBy.Any){
			return GXGetElementBy(options);
		} else{
			// A prefix such as "xpath=" forces one strategy. Splitting with a limit of 2 keeps
			// later '=' characters, so "xpath=//a[@href='x']" yields "xpath" and "//a[@href='x']",
			// and the row is kept.
			Pattern specificSelector = Pattern.compile("^(id|name|control|xpath|css|linktext)=");
			if(specificSelector.matcher(options.Selector).lookingAt()){
			    Logger.getLogger().logDebug(String.format("Specific selector provided: '%s'", options.Selector));
			    String[] parts = options.Selector.split("=", 2);
				SearchOptions specificOpts = createSearchOptions(convert(parts[0]), parts[1], options.Row);
			    return GXGetElementBy(specificOpts);
			}
		    // The fallback order is Control, then Id and Name (only when IdRegex matches), then
		    // CSS, XPath and LinkText. Only the Control attempt carries the row. Each attempt can
		    // wait up to the implicit timeout, so a selector that matches nothing pays for several
		    // waits before ControlNotFoundException is thrown.
		    try{
		    	return GXGetElementBy(createSearchOptions(SearchBy.Control, options.Selector, options.Row));	
			}catch(Exception ignored) {
				Logger.getLogger().logDebug(String.format("Element Control='%s' not found", options.Selector));
				if(IdRegex.matcher(options.Selector).matches()){
					try{				    	
						return GXGetElementBy(createSearchOptions(SearchBy.Id, options.Selector));
					}catch(Exception ignored2) {
						Logger.getLogger().logDebug(String.format("Element Id='%s' not found", options.Selector));
						try{				    	
					    	return GXGetElementBy(createSearchOptions(SearchBy.Name, options.Selector));				
						} catch(Exception ignored3) {
							Logger.getLogger().logDebug(String.format("Element Name='%s' not found", options.Selector));
						}
					}							
				}
			    try{				    	
			    	return GXGetElementBy(createSearchOptions(SearchBy.CSS, options.Selector));
				}catch(Exception ignored2) {
					Logger.getLogger().logDebug(String.format("Element CSS='%s' not found", options.Selector));
			 		try{
			 			return GXGetElementBy(createSearchOptions(SearchBy.XPath, options.Selector));
			 		}catch(Exception ignored3) {
			 			Logger.getLogger().logDebug(String.format("Element XPath='%s' not found", options.Selector));
				 		try{				 			
				 			return GXGetElementBy(createSearchOptions(SearchBy.LinkText, options.Selector));
				 		}catch(Exception ignored4) {
				 			Logger.getLogger().logDebug(String.format("Element LinkText='%s' not found", options.Selector));
				 			throw new ControlNotFoundException(String.format("Element '%s' not found. Try using a different selector instead", options.Selector));
				 		}
			 		}
				}
			}
		}
	}
	
    
    /**
     * For LinkText or visible searches, the element is fetched first and scrolled into view if
     * hidden. The wait then runs, and the earlier element is returned, or a fresh lookup is made
     * when there is none. Any failure is rethrown as ControlNotFoundException, which is what lets
     * getElementGeneric move on to the next strategy.
     */
    private WebElement GXGetElementBy(SearchOptions options){	
		try{
		    Logger.getLogger().logDebug(String.format("Looking element %s=%s (visible: %s, enabled: %s)", options.By, options.Selector, options.Visible, options.Enabled));
		    WebElement elem = null;
		    if(options.By == SearchBy.LinkText || options.Visible){
		    	elem = getElementBy(options);
		    	if(!elem.isDisplayed()) {
		        	driver.executeScript("arguments[0].scrollIntoView();", elem);
		        	Logger.getLogger().logDebug("Element scrolled into view");	
		    	}
		    }
	    	// A timeout here is swallowed, so the lookup that follows decides the outcome.
	    	waitForElementNoException(options, false);
	    	return (elem != null) ? elem : getElementBy(options);
		} catch(Exception e){
	    	Logger.getLogger().logDebug("error: GXGetElementBy -> " + e.getMessage());
			throw new ControlNotFoundException(String.format("Element with %s='%s' not found", options.By, options.Selector));
		}
    }
    
    private WebElement getElementBy(SearchOptions options) {
        // This check sits outside the try, so it throws a plain RuntimeException; GXGetElementBy
        // still converts it.
        if(isNullOrEmpty(options.Selector))
        	throw new RuntimeException("Empty selector provided");            
        try{
        	WebElement element;
        	try {
        		element = findInContext(options.By, options.Selector, options.Row);
    		}catch(Exception e) {
            	//not found, just scroll into view to make it visible
         		try {
         			// After a first miss, a document-level JavaScript expression is built for the
         			// strategy so the target can be scrolled into view before one retry. The
         			// selector is inserted into the script text as it stands, and any scroll
         			// failure is ignored.
         			String alternativeJSSelector = "";
		        	switch(options.By) {
		        		case Id:
		        			alternativeJSSelector = String.format("getElementById('%s')", options.Selector);
		        			break;
		        		case Name:
		        			alternativeJSSelector = String.format("querySelector(\"[name='%s']\")", options.Selector);
		        			break;
		        		case CSS:
		        			alternativeJSSelector = String.format("querySelector(\"%s\")", options.Selector);
		        			break;
		        		case XPath:
		        			alternativeJSSelector = String.format("evaluate(\"%s\", document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue", options.Selector);
		        			break;
		        		case LinkText:
		        			// Looks for an element inside an anchor whose text contains the
		        			// selector and returns it at once. Selenium's findElement throws on a
		        			// miss, and the empty catch below absorbs it, so the retry then runs
		        			// without a scroll.
		        			WebElement elem = context.findElement(By.xpath(String.format("//a/*[contains(text(),'%s')]", options.Selector)));
		        			if(elem != null)
		        				return elem;		        			
		        			// On IE, anchors whose innerText equals the selector exactly are
		        			// scrolled to directly. The expression stays empty, and the generic
		        			// scroll below is skipped.
		        			if(browser == Browser.IE){
		        		        String scrollToLinkTextIE = "var elements = document.getElementsByTagName('a');" +
		        		        						   "for (var i = 0; i < elements.length; i++){" +
		        		        						   "if (elements[i].innerText == \"" + options.Selector + "\") { elements[i].scrollIntoView(); break;}}";	        		        
		        		        driver.executeScript(scrollToLinkTextIE);
		        		        break;
		        			}
		        			alternativeJSSelector = String.format("evaluate('//a/*[text()=\"%s\"]', document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue", options.Selector);
		        			break;
		        	}
	    			// For example, Id "main" runs
	    			// "document.getElementById('main').scrollIntoView()". The query always starts
	    			// at document, not at the current shadow context.
	    			if(browser != Browser.IE) 
	    				driver.executeScript(String.format("document.%s.scrollIntoView()", alternativeJSSelector));
         		} catch (Exception e1) {}
         		
         		element = findInContext(options.By, options.Selector, options.Row);
        	}
        	// An element can be found but hidden; scrolling it into view helps later interactions.
        	if(!element.isDisplayed())
            	driver.executeScript("arguments[0].scrollIntoView()", element);
            return element;
        } catch(Exception exception) {
        	Logger.getLogger().logDebug("error: finding element -> " + exception.getMessage());
        	throw new ControlNotFoundException(String.format("Element with %s='%s' not found", options.By, options.Selector));
        }
	}


    /**
     * The Control case asks the inspector for the control, optionally captures its value, and then
     * looks up the returned id inside the current context. SearchBy.Any, and any other unhandled
     * strategy, ends in the default case.
     */
    private WebElement findInContext(SearchBy by, String selector, int row){
        	switch(by) {
            case Id:
                return context.findElement(By.id(selector));
            case Name:
                return context.findElement(By.name(selector));
            case CSS:
                return context.findElement(By.cssSelector(selector));
            case XPath:
                return context.findElement(By.xpath(selector));
            case LinkText:
                    return context.findElement(By.linkText(selector));
            case Control:
                InspectorResult result = findControl(selector, row);
                if(seekingValue)
                	value = result.Value;
                return context.findElement(By.id(result.Id));
            default: 
            	throw new RuntimeException(String.format("Invalid selector '%s' provided", by));
        	}
    }
    
    /**
     * Polls until the element is visible, or merely present when options.Visible is false, using
     * the explicit or implicit timeout. until throws a timeout exception if the condition never
     * holds.
     */
    protected void waitForElement(SearchOptions options, boolean explicit){
    	FluentWait<WebDriver> wait;
    	if(explicit)
			wait = new WebDriverWait(driver, Duration.ofSeconds(explicitWaitTimeout)).ignoring(StaleElementReferenceException.class);
    	else
			wait = new WebDriverWait(driver, Duration.ofSeconds(implicitWaitTimeout)).ignoring(StaleElementReferenceException.class);
		if(options.Visible)			
			wait.until(t -> isElementVisible(options));		
		else
			wait.until(t -> isElementPresent(options));
    }
    
    private void waitForElementNoException(SearchOptions options, boolean explicit){
		try{
			waitForElement(options, explicit);		
		}catch(Exception e) {}
    }

    /**
     * Only stale references are caught here. A not-found error propagates, and WebDriverWait
     * ignores NotFoundException by default, so polling continues.
     */
    protected boolean isElementVisible(SearchOptions options){
    	try{
    		return findInContext(options.By, options.Selector, options.Row).isDisplayed();
    	}catch(StaleElementReferenceException e) {
    		return false;
    	}
    }
    
    /**
     * Any lookup error counts as absent, which keeps the presence wait polling.
     */
    protected boolean isElementPresent(SearchOptions options){
    	try{
    		return findInContext(options.By, options.Selector, options.Row) != null;
    	}catch(Exception e) {
    		return false;
    	}
    }
    
    //*******************************************************
    //Work with controls
    //*******************************************************
    
    protected List<InspectorResult> findControls(String fullControlName){
    	return findControls(fullControlName, -1);
    }
    
    /**
     * A name like "WC.Name" gives web component "WC" and control "Name"; with more dots, only the
     * first two parts are used. The false flag marks a non-table search, and every parsed match is
     * returned.
     */
    protected List<InspectorResult> findControls(String fullControlName, int row){    	
    	List<InspectorResult> results;
    	try{
    		String webComponent = null;
    		String control = fullControlName;
    		if(fullControlName.contains(".")){
    			String[] parts = fullControlName.split("\\.");
    			control = parts[1];
    			webComponent = parts[0];
    		}
    		ControlNameFilterObject filter = new ControlNameFilterObject(control, row, webComponent, false);
	    	loadJSFormInspectorFunction();
	    	String script = ControlNameHelper.getFinderScript(filter);
	    	Object functionResult = driver.executeScript(script);
	    	results = ControlNameHelper.parseResults(functionResult);
    	}catch(Exception e) {
			throw new NoSuchElementException(String.format("Control '%s' not found.\n%s", fullControlName, e));
    	}
    	if(!results.isEmpty())
    		return results;
    	else
    		throw new NoSuchElementException(String.format("Control '%s' not found.", fullControlName));    		
    }
    
    private InspectorResult findControl(String fullControlName){
    	return findControl(fullControlName, -1);
    }
    
    /**
     * Same parsing as findControls, but findBestResult picks a single match; a null pick becomes
     * NoSuchElementException.
     */
    protected InspectorResult findControl(String fullControlName, int row){    	
    	InspectorResult result;
    	try{
    		String webComponent = null;
    		String control = fullControlName;
    		if(fullControlName.contains(".")){
    			String[] parts = fullControlName.split("\\.");
    			control = parts[1];
    			webComponent = parts[0];
    		}
    		ControlNameFilterObject filter = new ControlNameFilterObject(control, row, webComponent, false);
	    	loadJSFormInspectorFunction();
	    	String script = ControlNameHelper.getFinderScript(filter);
	    	Object functionResult = driver.executeScript(script);
	    	List<InspectorResult> results = ControlNameHelper.parseResults(functionResult);
	    	result = ControlNameHelper.findBestResult(results, filter);  	
    	}catch(Exception e) {
			throw new NoSuchElementException(String.format("Control '%s' not found.\n%s", fullControlName, e));
    	}
    	if(result != null)
    		return result;
    	else
    		throw new NoSuchElementException(String.format("Control '%s' not found.", fullControlName));    		
    }
    
    protected InspectorResult findTable(String controlName){
    	return findTable(controlName, -1);
    }
    
    /**
     * Tables are searched with the table finder script first. When no match is found, the search
     * is retried without the web component if one was given, or with the general finder script
     * otherwise.
     */
    protected InspectorResult findTable(String fullTableControlName, int row){
    	InspectorResult result;
    	try{
    		String webComponent = null;
    		String table = fullTableControlName; 
    		if(fullTableControlName.contains(".")){
    			String[] parts = fullTableControlName.split("\\.");
    			table = parts[1];
    			webComponent = parts[0];
    		}
    		
    		ControlNameFilterObject filter = new ControlNameFilterObject(table, row, webComponent, true);
    		loadJSFormInspectorFunction();
    		
    		String script = ControlNameHelper.getTableFinderScript(filter);
    		Object functionResult = driver.executeScript(script);
    		
    		List<InspectorResult> results = ControlNameHelper.parseResults(functionResult);
    		result = ControlNameHelper.findBestResult(results, filter);
    		if(result == null) {
	    		if(!isNullOrEmpty(filter.WebComponent)) {
	    			filter.WebComponent = null;
	    			script = ControlNameHelper.getTableFinderScript(filter);
	    			functionResult = driver.executeScript(script);
	    			results = ControlNameHelper.parseResults(functionResult);
	    			// The component is restored before findBestResult runs, so the retried results
	    			// are still ranked against the original filter.
	    			filter.WebComponent = webComponent;
	    		} else {
	    			//Use the finder instead
	    			script = ControlNameHelper.getFinderScript(filter);
	    	    	functionResult = driver.executeScript(script);
	    	    	results = ControlNameHelper.parseResults(functionResult);	    	    		
	    		}	    		
	    		result = ControlNameHelper.findBestResult(results, filter);	    					
    		}
    		if(result != null) {
    			WebElement grid = driver.findElement(By.id(result.Id));
    			if(isSmartTable(grid)) {
	    			String gridStyle = grid.getAttribute("style");
	    			if(gridStyle.contains("grid-template-rows:"))
	    			{
	    				//this is a smart table, retrieve the real number of rows
	    				int rowsCount = gridStyle.split("grid-template-rows:")[1].split(";")[0].trim().split(" ").length;
	    				if(result.Rows % rowsCount != 0)
	    					Logger.getLogger().logWarn(String.format("SmartTable rows count might not be accurate. Found %d cells and %d rows.", result.Rows, rowsCount));
	    				result.Rows = rowsCount;
	    			}    				
    			}
    			else if(isCanvasTable(grid))
    				Logger.getLogger().logWarn("Canvas tables are not supported to get rows count. Returned cells count instead.");
	    			
    			// A negative count is clamped to 0 whenever the match has an id.
    			if(!isNullOrEmpty(result.Id) && result.Rows < 0)
    				result.Rows = 0;
    		}    		
    	}catch(Exception e) {
			throw new NoSuchElementException(String.format("Table '%s' not found.\n%s", fullTableControlName, e));
    	}
    	if(result != null)
    		return result;
    	else
    		throw new NoSuchElementException(String.format("Table '%s' not found.", fullTableControlName));
    }
    
    private boolean isSmartTable(WebElement grid) {
    	return grid.getAttribute("data-gx-smarttable") != null;
    }

    private boolean isCanvasTable(WebElement grid) {
    	return grid.getAttribute("data-gx-canvas") != null;
    }
    
    /**
     * The script is read once from the working directory but executed on every call, so a new page
     * gets it again. On an IOException, the trace is printed and the field stays empty, so the
     * read is tried again on the next call.
     */
    protected void loadJSFormInspectorFunction(){
    	try {
        	if(isNullOrEmpty(byControlNameJS))
    			byControlNameJS = new String(Files.readAllBytes(Paths.get("gxtest_forminspector.js")));
        	driver.executeScript(byControlNameJS);    			
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    //*******************************************************
    //Helpers    
    //*******************************************************

    protected String getElementValue(SearchBy by, String selector){
        return getElementValue(by, selector, -1);
    }

    /**
     * The value is filled in only when the lookup reaches the Control branch of findInContext; Id,
     * CSS and the other strategies return "". It is reset beforehand, so a value from an earlier
     * call never leaks through.
     */
    protected String getElementValue(SearchBy by, String selector, int row){
        seekingValue = true;
    	value = "";
        find(by, selector, row);
        seekingValue = false;
        return value;
    }
}
