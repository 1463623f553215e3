// For a debug run: the page's uncaught errors and rejections go to the console, which the run records.
window.addEventListener("error", function (e) { console.error("uncaught: " + e.message + " at " + e.filename + ":" + e.lineno); });
window.addEventListener("unhandledrejection", function (e) { console.error("unhandled rejection: " + e.reason); });
