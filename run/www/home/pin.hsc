<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>PIN</title></head>
<body>
<form onsubmit="login(); return false;">
<input id="pin" type="password" autofocus> <button>OK</button>
</form>
<p id="msg"></p>
<script>
var puk = null;
function login() {
	var pin = document.getElementById("pin").value;
	var r = new XMLHttpRequest();
	r.open("GET", "/x/auth?" + encodeURIComponent(puk ? pin + "*" + puk : pin));
	r.onload = function() {
		if (r.responseText.indexOf("Authorized") == 0) {
			location.href = location.pathname.replace(/\.login$/, "").replace(/\/login\./, "/pin.") + location.search;
		} else if (r.responseText.indexOf("Puk") == 0) {
			puk = pin;
			document.getElementById("pin").value = "";
			document.getElementById("msg").textContent = "New PIN";
		} else {
			document.getElementById("msg").textContent = r.responseText;
		}
	};
	r.send();
}
</script>
</body>
</html>
