// A mouse plugged in shows its pointer over the page, which touch-first pages hide.
window.addEventListener("pointermove", function (e) {
  if (e.pointerType === "mouse" && document.body) document.body.style.cursor = "";
}, true);
