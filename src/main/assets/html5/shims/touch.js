// A touch with no handler of its own on the page also clicks where it ends.
document.addEventListener("touchend", function (e) {
  if (e.defaultPrevented || e.changedTouches.length !== 1) return;
  var t = e.changedTouches[0], target = document.elementFromPoint(t.clientX, t.clientY);
  if (target && !target.ontouchend) target.dispatchEvent(new MouseEvent("click", { clientX: t.clientX, clientY: t.clientY, bubbles: true }));
}, { passive: true });
