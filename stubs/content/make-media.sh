#!/bin/sh
# Made the stand-in media of videos/v1 and videos/drm1 once (Debian's ffmpeg 5.1); kept in git.
# 3 s of test pattern and tone: H.264 at 320x180 and 160x90, AAC mono; DASH (fMP4) and HLS (TS).
# drm1 is v1's DASH media under a manifest that declares Widevine (CENC) protection.
set -e
cd "$(dirname "$0")/videos"
src="-f lavfi -i testsrc2=size=320x180:rate=15:duration=3 -f lavfi -i sine=frequency=440:duration=3"
enc="-c:v libx264 -profile:v baseline -preset veryfast -g 15 -keyint_min 15 -sc_threshold 0
     -b:v:0 120k -s:v:0 320x180 -b:v:1 50k -s:v:1 160x90 -c:a aac -b:a 32k -ac 1 -ar 44100"
rm -rf v1/dash v1/hls drm1/dash && mkdir -p v1/dash v1/hls drm1/dash
ffmpeg -loglevel error $src -map 0:v -map 0:v -map 1:a $enc -seg_duration 1 -use_template 1 \
  -use_timeline 0 -adaptation_sets "id=0,streams=v id=1,streams=a" -f dash v1/dash/manifest.mpd
ffmpeg -loglevel error $src -map 0:v -map 0:v -map 1:a -map 1:a $enc -f hls -hls_time 1 \
  -hls_playlist_type vod -master_pl_name master.m3u8 -var_stream_map "v:0,a:0 v:1,a:1" \
  -hls_segment_filename 'v1/hls/v%v-%03d.ts' 'v1/hls/v%v.m3u8'
ffmpeg -loglevel error -y -f lavfi -i testsrc2=size=160x90:duration=1 -frames:v 1 -q:v 8 v1/v1.jpg
cp v1/dash/*.m4s drm1/dash/ && cp v1/v1.jpg drm1/drm1.jpg
# Widevine PSSH box for key id 0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0
pssh=AAAAMnBzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAABISEA8eLTxLWml4h5altMPS4fA=
sed -e 's|xmlns:xlink="http://www.w3.org/1999/xlink"|&\n\txmlns:cenc="urn:mpeg:cenc:2013"|' \
  -e "/<AdaptationSet /a\\
\t\t\t<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" cenc:default_KID=\"0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0\" />\\
\t\t\t<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">\\
\t\t\t\t<cenc:pssh>$pssh</cenc:pssh>\\
\t\t\t</ContentProtection>" v1/dash/manifest.mpd > drm1/dash/manifest.mpd
