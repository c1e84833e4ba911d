/*
 * Stand-in for the date-format script the chart pages were written for, which no registry here
 * serves: dateFormat(mask, time) formats a UTC time with %A (weekday), %a, %B (month), %b, %e
 * (day), %d, %m, %Y and %y, taking the names from Highcharts' language options. The pages' masks
 * are set in dateFormat.masks.
 */
function dateFormat(mask, time) {
	var d = new Date(time), lang = Highcharts.options.lang;
	var weekdays = lang.weekdays || ['Sunday', 'Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday'];
	var months = lang.months || ['January', 'February', 'March', 'April', 'May', 'June', 'July', 'August',
		'September', 'October', 'November', 'December'];
	var two = function (n) { return (n < 10 ? '0' : '') + n; };
	var parts = {
		A: weekdays[d.getUTCDay()], a: weekdays[d.getUTCDay()].substr(0, 3),
		B: months[d.getUTCMonth()], b: (lang.shortMonths || months)[d.getUTCMonth()].substr(0, 3),
		e: d.getUTCDate(), d: two(d.getUTCDate()), m: two(d.getUTCMonth() + 1),
		Y: d.getUTCFullYear(), y: two(d.getUTCFullYear() % 100)
	};
	return mask.replace(/%([AaBbedmYy])/g, function (all, key) { return parts[key]; });
}
dateFormat.masks = { fullDate: '%A, %b %e, %Y', shortDate: '%b %e' };
