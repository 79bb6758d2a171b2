// One seat's board (open.html: seat 0, enter.html: seat 1).
var q = new URLSearchParams(location.search), ws = new WebSocket('ws://' + (q.get('host') || 'localhost') + ':' + q.get('port'));
var seat0 = /open\.html$/.test(location.pathname), cells = [], lost = [], mode, pick, from = -1, offer, time = '';
document.body.innerHTML = '<style>td{width:2em;height:2em}</style><p id=names><table id=board border=1></table><p id=info><p id=say><p>'
	+ '<button onclick=act("resign")>resign</button><button onclick=act("drawOffer")>offer draw</button><button onclick=act("abort")>abort</button>'
	+ '<button onclick=hit(-1)>leave board</button><span id=answer hidden><button onclick=reply(1)>accept draw</button><button onclick=reply(0)>decline</button>'
	+ '</span><span id=after hidden><button onclick=ws.send("next")>next</button><input id=n size=2 value=1><button onclick=ws.send("undo&#32;"+n.value)>undo</button></span><ol id=steps>';
// While its own draw offer waits, only a move is sent.
function act(a) { if(mode == 'move' && !offer) { ws.send(a); offer = a == 'drawOffer'; mode = offer && mode; } }
function reply(yes) { ws.send('drawOffer ' + yes); answer.hidden = true; }
// Set: four own ghosts turn red. Move: an own ghost, then a cell (-1: off the board).
function hit(c)
{
	if(mode == 'set' && cells[c] == 1 && (cells[c] = 2) && pick.push(c) == 4) { ws.send('SET:' + pick); mode = 0; }
	else if(mode == 'move' && cells[c] % 3) from = c;
	else if(mode == 'move' && from >= 0) { ws.send('MOV:' + from + ',' + c); mode = 0; from = -1; }
	draw();
}
// a: from, to, colour taken, number, time, total time.
function step(a)
{
	steps.appendChild(document.createElement('li')).textContent = a[0] + '>' + a[1] + ['', ' takes blue', ' takes red'][a[2]] + ', ' + a[4] + ' s (' + a[5] + ')';
}
function draw()
{
	var h = '';
	for(var k = 0; k < 36; k++)
	{
		var c = seat0 ? k : 35 - k;
		h += (k % 6 ? '' : '<tr>') + '<td onclick="hit(' + c + ')"' + (c == from ? ' bgcolor=yellow>' : '>') + ['', 'B', 'R', '?'][cells[c] | 0];
	}
	board.innerHTML = h;
	info.textContent = 'Blue/red lost: ' + lost.slice(0, 2).join('/') + ', taken: ' + lost.slice(2).join('/') + '. ' + time;
}
ws.onmessage = function(e)
{
	var t = e.data, w = t.split(' '), f = t.split(',');
	if(f.length > 40)
	{
		cells = f.slice(0, 36).map(Number);
		lost = f.slice(36, 40).map(Number);
		steps.innerHTML = '';
		for(var i = 0; i < f[40]; i++) step(f[42 + 5 * i].split(' ').concat(f.slice(43 + 5 * i)));
		time = 'Time left: ' + f.slice(-2).join(' s, ') + ' s.';
	}
	else if(w[0] == 'players') names.textContent = 'First: ' + w[1] + ', second: ' + w[2] + '. You: ' + w[3] + ' (W/D/L ' + w[5] + ') against ' + w[4];
	else if(t == 'set' || w[0] == 'genmove') say.textContent = 'Your ' + (mode = t == 'set' ? 'set' : 'move', pick = [], mode);
	else if(w[0] == 'move')
	{
		if(w[3] > 0) lost[(cells[w[1]] < 3 ? 1 : -1) + +w[3]]++;
		cells[w[2]] = cells[w[1]];
		cells[w[1]] = 0;
		step(w.slice(1));
		time = 'Opponent has ' + w[7] + ' s (+' + w[8] + ' s a move).';
		answer.hidden = true;
		offer = say.textContent = '';
	}
	else if(t == 'drawOffer') answer.hidden = !(say.textContent = 'Draw offered');
	else if(t == 'reset_board') { cells = []; lost = []; steps.innerHTML = ''; after.hidden = true; }
	else
	{
		offer = false;
		if(w[0] == 'result') mode = 0, after.hidden = !seat0;
		say.textContent = t;
	}
	draw();
};
