<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>$title;</title><style>$file:code/style.css;</style></head>
<body>
<img src="/home/logo.png" alt="">
<h1>$title;</h1>
<pre id="state"></pre>
<script>$embed:state;</script>
<script>
var ts = 0;
function poll() {
	var r = new XMLHttpRequest();
	r.open("GET", "/x/getstate?" + ts);
	r.onload = function() {
		document.getElementById("state").textContent = r.responseText;
		try { ts = JSON.parse(r.responseText).ts || ts; } catch (e) {}
		setTimeout(poll, 1000);
	};
	r.onerror = function() { setTimeout(poll, 5000); };
	r.send();
}
poll();
</script>
</body>
</html>
