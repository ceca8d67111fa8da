-- squares is the hot function: the generic for calls it through the interpreter's call on every
-- step, so kjit compiles it on the second one and runs it compiled from then on.
local function squares(n, i)
  if i < n then return i + 1, (i + 1) * (i + 1) end
end

local sum = 0
for i, sq in squares, 1000, 0 do sum = sum + sq end
print("hello from Lua: the squares of 1..1000 add up to " .. sum)
