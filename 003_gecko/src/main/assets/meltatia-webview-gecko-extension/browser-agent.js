// Connects the page to the app: runs the app's scripts in the page, posts their results and the
// page's events back, and defines the page functions that the app's scripts call.
const port = browser.runtime.connectNative('meltatia.browserAgent');
const page = window.wrappedJSObject;

function post(type, fields) {
  port.postMessage(JSON.stringify(Object.assign({type: type}, fields)));
}

port.onMessage.addListener(message => {
  if (message.type !== 'meltatia.executeJavaScript') {
    return;
  }
  let result;
  try {
    // window.eval runs the script in the page, not in this content script.
    result = window.eval(message.javaScript);
  } catch (error) {
    result = String(error);
  }
  if (message.resultCallbackId != null) {
    post('meltatia.webview.executeJavaScriptResult', {resultCallbackId: message.resultCallbackId, result: String(result)});
  }
});

function isInputField(element) {
  return element && (element.isContentEditable || element.tagName === 'TEXTAREA' ||
    (element.tagName === 'INPUT' && !['button', 'checkbox', 'radio', 'submit', 'reset', 'file', 'image'].includes(element.type)));
}

function emitFocusedInputField() {
  post('meltatia.webview.focusedInputFieldChanged', {data: isInputField(document.activeElement) ? 'text' : 'none'});
}

const internal = {
  pointerInputManager: {
    click(x, y) {
      const element = document.elementFromPoint(x, y);
      if (element) {
        element.dispatchEvent(new MouseEvent('click', {bubbles: true, cancelable: true, clientX: x, clientY: y}));
      }
    }
  },
  browserAgent: {
    setFocusedInputFieldEventsEnabled(enabled) {
      document.removeEventListener('focusin', emitFocusedInputField);
      document.removeEventListener('focusout', emitFocusedInputField);
      if (enabled) {
        document.addEventListener('focusin', emitFocusedInputField);
        document.addEventListener('focusout', emitFocusedInputField);
      }
    }
  }
};
page._meltatiaInternal = cloneInto(internal, window, {cloneFunctions: true});

// Console messages reach the app unless the app has set window._meltatiaConsoleEnabled to false.
for (const level of ['log', 'info', 'warn', 'error', 'debug']) {
  const original = page.console[level];
  exportFunction(function (...args) {
    if (page._meltatiaConsoleEnabled !== false) {
      post('meltatia.webview.consoleMessageLogged', {level: level, message: args.map(String).join(' ')});
    }
    return original.apply(page.console, args);
  }, page.console, {defineAs: level});
}

// The app waits for this plain string before it sets the console setting.
port.postMessage('meltatia.webview.gecko.browserAgentReady');
