# Test stand-in for fping: prints, on stderr as fping does, its "-q -c 3" summary for three
# targets (all replies, partial loss, no reply), whatever addresses it is given.
cat >&2 <<'END'
192.0.2.1 : xmt/rcv/%loss = 3/3/0%, min/avg/max = 0.03/0.05/0.07
192.0.2.2 : xmt/rcv/%loss = 3/2/33%, min/avg/max = 1.0/1.5/2.0
192.0.2.3 : xmt/rcv/%loss = 3/0/100%
END
exit 1
