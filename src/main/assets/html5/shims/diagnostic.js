// Hands the page's uncaught errors to the diagnostic bridge, when the host adds it.
window.addEventListener("error", function (e) {
  if (window.Html5Diagnostic) window.Html5Diagnostic.report(String(e.message), String(e.filename), e.lineno | 0);
});
